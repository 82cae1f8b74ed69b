package org.eclipse.nebula.widgets.gallery;

/**
 * Stand-in for the Nebula Gallery's group renderer that draws no group headers; the stand-in
 * Gallery draws every group that way.
 */
public class NoGroupRenderer {
}
