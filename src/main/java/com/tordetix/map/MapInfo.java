/*
 * Gives a map view's position, draw layer and coordinate remapping.
 */
package com.tordetix.map;

/**
 * 地图视图信息接口。
 */
public interface MapInfo{

	int getX();

	int getY();

	int getDrawLayer();

	int[] remap(final int[] coordinates);
}
