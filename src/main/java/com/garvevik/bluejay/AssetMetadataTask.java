package com.garvevik.bluejay;

public class AssetMetadataTask extends TrackInfoTask {

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo readInfo(Object source) throws Exception {
        // TODO(section G)
        return null;
    }
}
