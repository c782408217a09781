/*
 * Stand-in for the Easemob EaseUI library (com.easemob.easeui), which no registry here serves:
 * only the constants base class that com.cyrozo.keeper.Constant extends. The app reads none of
 * its members, so it holds none.
 */
package com.easemob.easeui;

/** Empty base of the app's Constant class. */
public class EaseConstant {
}
