/*
 * Describes where an image comes from as a path, a source type and a folder flag. The two setters
 * always set all three fields together, so a local file never carries the folder flag. toBundle
 * and the Bundle constructor use the same three keys, so a source can be saved with the state and
 * rebuilt from it.
 */
package jalsaro.pixellab.ImageInfo;

import android.os.Bundle;

import jalsaro.pixellab.commonFuncs;

/**
 * Where an image comes from: a file in the assets (or an asset folder holding sizes of one
 * image), or a local file. With no path it is not valid and nothing is loaded.
 */
public class ImageSource {

    /**
     * The constant names are what toBundle writes, and the Bundle constructor reads them back.
     */
    public enum SourceType {assets, local_file}

    /**
     * Stays null until a path is set. checkValid treats null as not valid.
     */
    private String path = null;
    private SourceType sourceType = SourceType.local_file;
    private boolean assetFolder = false;

    public ImageSource() {
    }

    public ImageSource(String localFilePath) {
        setLocalFilePath(localFilePath);
    }

    public ImageSource(String assetsPath, boolean isAssetFolder) {
        setAssetsPath(assetsPath, isAssetFolder);
    }

    /**
     * A type that is missing, or anything other than "assets", reads as a local file. A missing
     * folder flag reads as false.
     */
    public ImageSource(Bundle bundle) {
        if (bundle == null) return;
        path = bundle.getString("iSrcPath");
        sourceType = "assets".equals(bundle.getString("iSrcType")) ? SourceType.assets : SourceType.local_file;
        assetFolder = bundle.getBoolean("iSrcFolder");
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("iSrcPath", path);
        // name() gives "assets" or "local_file", which matches what the Bundle constructor
        // compares.
        bundle.putString("iSrcType", sourceType.name());
        bundle.putBoolean("iSrcFolder", assetFolder);
        return bundle;
    }

    public void setAssetsPath(String assetsPath, boolean isAssetFolder) {
        path = assetsPath;
        sourceType = SourceType.assets;
        assetFolder = isAssetFolder;
    }

    public void setLocalFilePath(String localFilePath) {
        path = localFilePath;
        sourceType = SourceType.local_file;
        // A local file is never treated as a folder of sizes.
        assetFolder = false;
    }

    public String getPath() {
        return path;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public boolean isAssetFolder() {
        return assetFolder;
    }

    public boolean checkValid() {
        // An empty path is not valid either.
        return path != null && !path.isEmpty();
    }

    public boolean compare(ImageSource other) {
        // All three fields must match. compareStrings is used for the path, so both paths may be
        // null.
        return other != null && sourceType == other.sourceType && assetFolder == other.assetFolder
                && commonFuncs.compareStrings(path, other.path);
    }

    public ImageSource copy() {
        // The fields are copied directly rather than through the setters, so the folder flag is
        // kept whatever the type.
        ImageSource c = new ImageSource();
        c.path = path;
        c.sourceType = sourceType;
        c.assetFolder = assetFolder;
        return c;
    }
}
