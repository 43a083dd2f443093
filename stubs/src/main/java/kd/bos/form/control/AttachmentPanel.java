/* Stand-in of the host platform for running the project here: an attachment panel of a form. */
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final IFormView view;

    public AttachmentPanel(String key, IFormView view) {
        super(key);
        this.view = view;
    }

    /** The listener's callbacks are all optional, and the plug-in here takes none of them. */
    public void addUploadListener(UploadListener listener) {
    }

    /**
     * A user's upload: the file goes to the temporary file cache, and {url, name, size} is added
     * under this panel's key to the page cache entry "TampAttCache" + page id.
     */
    public void upload(String name, byte[] data) {
        IPageCache pageCache = view.getService(IPageCache.class);
        String cacheKey = "TampAttCache" + view.getPageId();
        String cached = pageCache.get(cacheKey);
        JSONObject panels = cached == null ? new JSONObject() : JSON.parseObject(cached);
        JSONArray files = panels.getJSONArray(getKey());
        if (files == null) {
            files = new JSONArray();
            panels.put(getKey(), files);
        }
        JSONObject file = new JSONObject();
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, data, 7200));
        file.put("name", name);
        file.put("size", data.length);
        files.add(file);
        pageCache.put(cacheKey, panels.toJSONString());
    }
}
