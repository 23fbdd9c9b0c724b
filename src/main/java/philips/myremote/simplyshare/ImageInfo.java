/*
 * Holds one image's path, display name and gallery name as plain mutable strings.
 * ImageDataContainer groups these objects by gallery and reads the path for thumbnails and image
 * lists.
 */
package philips.myremote.simplyshare;

public class ImageInfo {
    private String imagePath;
    private String imageName;
    private String imageGallery;

    /**
     * The arguments come in the order path, gallery, name, which differs from the field order.
     */
    public ImageInfo(String imagePath, String imageGallery, String imageName) {
        this.imagePath = imagePath;
        this.imageGallery = imageGallery;
        this.imageName = imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImageGallery(String imageGallery) {
        this.imageGallery = imageGallery;
    }

    public String getImageGallery() {
        return imageGallery;
    }
}
