package elletra.taxidriver.maps;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * An online tile source whose base URLs are templates with x, y and z in that order
 * ("...?x=%s&y=%s&z=%s..."). getBaseUrl() takes the mirrors in turn.
 */
public class MyTileSource extends OnlineTileSourceBase {

    public MyTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels,
                        String aImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        return String.format(getBaseUrl(), MapTileIndex.getX(pMapTileIndex),
                MapTileIndex.getY(pMapTileIndex), MapTileIndex.getZoom(pMapTileIndex));
    }
}
