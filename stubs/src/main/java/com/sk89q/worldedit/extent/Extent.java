// Stand-in for WorldEdit 7's Extent.
package com.sk89q.worldedit.extent;

public interface Extent {}
