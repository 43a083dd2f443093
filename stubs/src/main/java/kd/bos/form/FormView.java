/*
 * Stand-in of the host platform for running the project here: the open test form, with its data
 * model, page cache and controls. What the screen shows (visibility, tips) is recorded.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {

    private static final String[] CHECKBOXES = {"checkboxfield", "useAttachPath", "extracttable", "extractimageindoc"};

    private final String pageId = UUID.randomUUID().toString().replace("-", "");

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final DynamicObject data = new DynamicObject("form");

    private final Map<String, Boolean> visible = new LinkedHashMap<>();

    private final List<String> tips = new ArrayList<>();

    private final Map<String, String> pageCacheEntries = new HashMap<>();

    private final Map<String, Control> controls = new HashMap<>();

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return pageCacheEntries.get(key);
        }

        @Override
        public void put(String key, String value) {
            pageCacheEntries.put(key, value);
        }
    };

    /** Field values; a change of value is passed on to the plug-ins. */
    private final IDataModel model = new IDataModel() {
        @Override
        public Object getValue(String key) {
            return data.get(key);
        }

        @Override
        public void setValue(String key, Object value) {
            Object oldValue = data.get(key);
            if (!Objects.equals(oldValue, value)) {
                data.set(key, value);
                PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[]{new ChangeData(value)});
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.propertyChanged(args);
                }
            }
        }

        /** This form keeps no dirty flag. */
        @Override
        public void setDataChanged(boolean dataChanged) {
        }

        @Override
        public DynamicObject getDataEntity() {
            return data;
        }
    };

    public FormView() {
        for (String checkbox : CHECKBOXES) {
            data.set(checkbox, Boolean.FALSE);
        }
        controls.put("btnok", new Button("btnok"));
        controls.put("attachmentfield", new AttachmentPanel("attachmentfield", this));
        controls.put("attachmentpanelap", new AttachmentPanel("attachmentpanelap", this));
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** Each field's last visibility, by key. */
    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public List<String> getTips() {
        return tips;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public <T> T getService(Class<T> type) {
        // Only IPageCache is served here, and any other service type gives null in this stub,
        // unlike the platform's form view, which also serves other types such as IClientViewProxy.
        return type == IPageCache.class ? type.cast(pageCache) : null;
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key, isVisible);
        }
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }
}
