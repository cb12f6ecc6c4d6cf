package com.garvevik.bluejay;

public class UriMetadataTask extends TrackInfoTask {

    public UriMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo readInfo(Object source) throws Exception {
        // TODO(section G)
        return null;
    }
}
