package philips.myremote.simplyshare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class stores galleries with images
 * 
 */
public class ImageDataContainer {

    /**
     * LinkedHashMap keeps galleries in insertion order. Position n in albumsNames and the n-th map
     * entry therefore name the same gallery. addImage and clear keep the two in step.
     */
    private final LinkedHashMap<String, List<ImageInfo>> albumsMap = 
                                                new LinkedHashMap<String, List<ImageInfo>>();
    private final List<String> albumsNames = new ArrayList<String>();

    /**
     * 
     * add the image at the end of its gallery <br>
     * the gallery is created if it does not exist yet
     * 
     * @param imageInfo
     *            the image to be added
     */
    public void addImage(ImageInfo imageInfo) {
        String album = imageInfo.getImageGallery();
        // A gallery list is only ever created together with its first image, so no stored list is
        // empty. This lets the thumbnail getters take element 0.
        if (!albumsMap.containsKey(album)) {
            // we have to add the image in a new gallery
            albumsMap.put(album, new ArrayList<ImageInfo>());

        }
        albumsMap.get(album).add(imageInfo);
        if (!albumsNames.contains(album)) {
            albumsNames.add(album);
        }
    }

    /**
     * 
     * @param gallery
     *            the gallery name
     * @return thumbnail of the first image in that gallery
     * 
     * @precondition gallery must exist in current galleries
     */
    public String getGalleryThumbnailPath(String gallery) {
        // An unknown gallery name gives a null list here and a NullPointerException.
        return albumsMap.get(gallery).get(0).getImagePath();
    }

    /**
     * 
     * @param galleryNumber
     *            the gallery position
     * @return thumbnail of the first image in that gallery
     * 
     * @precondition galleryNumber must exist
     */
    public String getGalleryThumbnailPath(int galleryNumber) {
        String mThumbnailPath = "";
        int i = 0;
        // Walks the map in insertion order. An out-of-range position returns an empty string
        // instead of throwing.
        for (List<ImageInfo> imageList : albumsMap.values()) {
            if (galleryNumber == i++) {
                mThumbnailPath = imageList.get(0).getImagePath();
                break;
            }
        }
        return mThumbnailPath;
    }

    /**
     * 
     * @param gallery
     *            the gallery name
     * @return returns the list of images in that gallery
     * 
     * @precondition gallery must exist in current galleries
     */
    public List<String> getImagesByGallery(String gallery) {
        List<String> imageNames = new ArrayList<String>();
        // An unknown gallery name makes the loop below throw NullPointerException.
        List<ImageInfo> imageByGalleryList = albumsMap.get(gallery);
        for (ImageInfo image : imageByGalleryList) {
            imageNames.add(image.getImagePath());
        }
        return imageNames;
    }

    /**
     * 
     * @param galleryNumber
     *            the gallery position
     * @return the list of images in gallery number <b>galleryNumber</b>
     * 
     * @precondition galleryNumber must exist
     */
    public List<String> getImagesByGallery(int galleryNumber) {
        List<String> imageNames = new ArrayList<String>();
        int i = 0;
        // An out-of-range position returns an empty list instead of throwing.
        for (List<ImageInfo> imageList : albumsMap.values()) {
            if (galleryNumber == i++) {
                for (ImageInfo image : imageList) {
                    imageNames.add(image.getImagePath());
                }
                break;
            }
        }
        return imageNames;
    }

    /**
     * clear the whole ImageDataContainer structure
     */
    public void clear() {
        albumsNames.clear();
        albumsMap.clear();
    }

    /**
     * @return how much galleries with images do we have at the current moment
     */
    public int getGalleriesSize() {
        return albumsMap.size();
    }

    /**
     * 
     * @param galleryNumber
     *            the gallery position
     * @return -returns the galleryNumber-th gallery name if it exists
     * @throws IndexOutOfBoundsException
     *             if the galleryNumber is not a valid index
     */
    public String getGalleryName(int galleryNumber) {
        // Only the upper bound is checked here. A negative number still fails inside ArrayList.get
        // with its own IndexOutOfBoundsException.
        if (galleryNumber >= albumsNames.size()) {
            throw new IndexOutOfBoundsException("Illegal gallery number");
        }
        return albumsNames.get(galleryNumber);
    }

    /**
     * 
     * @param gallery
     *            the gallery name
     * @return the size of the gallery
     */
    public int getGallerySize(String gallery) {
        // Unlike the other name-based getters, an unknown gallery gives 0 instead of throwing.
        return albumsMap.get(gallery) != null ? albumsMap.get(gallery).size() : 0;
    }

    /**
     * 
     * @param galleryNumber
     *            the gallery position
     * @return the size of the galleryNumber-th gallery
     * @throws IndexOutOfBoundsException
     *             if the galleryNumber is not a valid index
     */
    public int getGallerySize(int galleryNumber) {
        if (galleryNumber >= albumsNames.size()) {
            throw new IndexOutOfBoundsException("Illegal gallery number");
        } else {
            return getGallerySize(albumsNames.get(galleryNumber));
        }
    }
}
