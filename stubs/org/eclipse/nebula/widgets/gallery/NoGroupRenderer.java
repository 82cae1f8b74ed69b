package org.eclipse.nebula.widgets.gallery;

/**
 * Stand-in for the Nebula Gallery's group renderer that draws no group headers.
 */
public class NoGroupRenderer {
}
