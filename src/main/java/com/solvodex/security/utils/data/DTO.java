/*
 * A HashMap that can be switched to read-only for put calls, and that can drop entries whose
 * values are null or print as empty text.
 */
package com.solvodex.security.utils.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DTO<K, V> extends HashMap<K, V> implements Serializable {
    private static final long serialVersionUID = -6377960213315892547L;
    private boolean readonly = false;

    @Override
    public V put(K objKey, V objValue) {
        // The flag starts false, so a new map is writable until setReadonly(true) is called.
        if (readonly)
            throw new RuntimeException("属性只读");
        return super.put(objKey, objValue);
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * 删除空值项(移除value == null或value == "")
     */
    public void removeEmptyValueItem() {
        Iterator<Map.Entry<K, V>> it = this.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<K, V> entry = it.next();
            // String.valueOf turns each value into text, so any value whose toString gives "" is
            // removed, not only an empty String.
            if (entry.getValue() == null || "".equals(String.valueOf(entry.getValue()))) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing through the map during the loop would cause.
                it.remove();
            }
        }
    }
}
