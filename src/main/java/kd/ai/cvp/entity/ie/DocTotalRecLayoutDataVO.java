/*
 * Layout of one page, reduced to the images on it, each named by an HtmlImage.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 一页的版面数据
 */
public class DocTotalRecLayoutDataVO {

    private List<HtmlImage> images;

    public List<HtmlImage> getImages() {
        return images;
    }

    public void setImages(List<HtmlImage> images) {
        this.images = images;
    }
}
