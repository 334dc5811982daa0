/*
 * Same recent-use trimming map as CountLimitedMap, with a smaller default limit of 30. get and put
 * move a key to the tail by removing and reinserting it, and put drops the oldest head entries
 * once size exceeds maxCount.
 */
package com.obrilia.android.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 用于小容量缓冲
 */
public class SmallCountLimitedMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 281711306317157895L;

	private int maxCount = 30;

	public SmallCountLimitedMap() {

	}

	public SmallCountLimitedMap(int maxCount) {
		this.maxCount = maxCount;
	}

	@Override
	public synchronized V get(Object key) {
		V v = null;
		if (this.containsKey(key)) {
			v = remove(key);
			// Trimming in put runs before the insert, so the key being reinserted is kept.
			put((K) key, v);
			v = super.get(key);
		}
		return v;
	}

	@Override
	public synchronized V put(K key, V value) {
		if (this.size() > maxCount) {
			// 表头部分是最久未使用的数据
			Iterator<K> iter = this.keySet().iterator();

			// 删除部分：超出最大数据量 + （最大数据量的 1/4）
			int size = this.size() - maxCount + maxCount / 4;
			int i = 0;

			ArrayList<K> delList = new ArrayList<K>();

			if (iter != null) {
				while (true) {
					if (iter.hasNext()) {
						i++;
						if (i <= size) {
							delList.add(iter.next());
						} else {
							break;
						}
					} else {
						break;
					}
				}

				for (K d : delList) {
					super.remove(d);
				}
			}
		}

		if (this.containsKey(key)) {
			// 已存在的键先移除，使其移到表尾
			V oldValue = super.remove(key);
			super.put(key, value);
			return oldValue;
		} else {
			return super.put(key, value);
		}
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

}
