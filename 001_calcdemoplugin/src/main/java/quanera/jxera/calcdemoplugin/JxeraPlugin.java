/*
 * Subclass adding nothing, so it behaves exactly like CalcDemoPlugin.
 */
package quanera.jxera.calcdemoplugin;

public class JxeraPlugin extends CalcDemoPlugin {
}
