package com.dorbeno.api;

public class JsonSerializable {

    /**
     * Never throws: if encoding fails it returns "[" + class + "]", e.g. "[class
     * com.dorbeno.api.X]".
     */
    @Override
    public String toString() {
        String ret;
        try {
            ret = JsonProvider.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();

            ret = "[" + this.getClass() + "]";
        }
        return ret;
    }
}
