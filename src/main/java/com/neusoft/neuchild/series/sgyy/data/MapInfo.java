package com.neusoft.neuchild.series.sgyy.data;

import java.util.List;

/**
 * Positions of the book buttons on the home pages, in map units of mapW x mapH.
 */
public class MapInfo {
    private int mapW;
    private int mapH;
    private List<Coordinate> coordinateList;

    public int getMapW() {
        return mapW;
    }

    public int getMapH() {
        return mapH;
    }

    public List<Coordinate> getCoordinateList() {
        return coordinateList;
    }

    public static class Coordinate {
        private int x;
        private int y;
        private int w;

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getW() {
            return w;
        }
    }
}
