/*
 * Names one image in a page layout; such a name is what CommonUtil.getPicFromAlgoForCosmicTempUrl
 * takes.
 */
package kd.ai.cvp.entity.ie;

/**
 * 版面中的图片
 */
public class HtmlImage {

    private String imageName;

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
