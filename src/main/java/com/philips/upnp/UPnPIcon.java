package com.philips.upnp;

/**
 * One icon of a device description: URL, MIME type and size in pixels.
 */
public class UPnPIcon
{
    private final String mUrl;
    private final String mMimeType;
    private final int mWidth;
    private final int mHeight;

    public UPnPIcon(String url, String mimeType, int width, int height)
    {
        mUrl = url;
        mMimeType = mimeType;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Absolute URL of the icon.
     */
    public String getUrl() {
        return mUrl;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
