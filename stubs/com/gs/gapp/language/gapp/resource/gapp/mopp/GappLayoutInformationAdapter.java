package com.gs.gapp.language.gapp.resource.gapp.mopp;

import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * Stand-in for the language parser plug-in's adapter that keeps layout information.
 */
public class GappLayoutInformationAdapter extends AdapterImpl {
}
