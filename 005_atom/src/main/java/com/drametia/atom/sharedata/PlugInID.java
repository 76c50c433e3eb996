/*
 * Holds plug-in id strings as compile-time constants, which callers inline, so changing one needs
 * those callers recompiled.
 */
package com.drametia.atom.sharedata;

/**
 * Action ids in ActionIDs start with these values, e.g. "com.drametia.atom.shell.saveAction".
 */
public class PlugInID
{
  public static final String ATOM_SHELL_PLUG_IN_ID = "com.drametia.atom.shell";

  public static final String MOLEMANAGER_PLUG_IN_ID = "com.drametia.mole.molemanager";
  
  /**
   * No id in ActionIDs begins with this value.
   */
  public static final String MOLEMANAGERV3_PLUG_IN_ID = "com.drametia.molev3.shell";

  public static final String BID_PLUG_IN_ID = "com.drametia.mole.bid";

  public static final String AUDIT_PLUG_IN_ID = "com.drametia.mole.audit";
}
