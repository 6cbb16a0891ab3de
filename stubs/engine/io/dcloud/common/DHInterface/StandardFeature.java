// Stand-in for the HTML5+ engine's base class of a plug-in, which it instantiates.
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
