package com.garvevik.bluejay;

public class ShoutcastInfoTask extends TrackInfoTask {

    public ShoutcastInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo readInfo(Object source) throws Exception {
        // TODO(section G)
        return null;
    }
}
