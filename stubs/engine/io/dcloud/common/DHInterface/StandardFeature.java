// Stand-in for the HTML5+ engine's base class of a plug-in feature, which the engine instantiates and calls by action name.
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
