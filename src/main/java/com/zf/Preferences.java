/*
 * Mirrors a SharedPreferences file in an in-memory map so that reads return at once. Every write
 * is queued onto a single-worker executor, which applies it to a shared editor and commits it when
 * asked. Each mutator updates the map first on the calling thread, so getters see a new value
 * before it reaches the file. Because one worker drains the queue, edits apply in call order, and
 * awaitPending() blocks until the queue is empty. The constructor also publishes the object as the
 * static instance.
 */
package com.zf;

import android.content.Context;
import android.content.SharedPreferences;

import com.zf.util.ThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class Preferences {

  public static Preferences instance;

  private Map<String, Object> values;
  private SharedPreferences sharedPreferences;
  private SharedPreferences.Editor editor;
  /**
   * All editor access runs on this executor's single worker thread, which keeps queued edits in
   * submission order.
   */
  private ThreadPoolExecutor executor = ThreadPools.create(1, 59);

  public Preferences(Context context, String name) {
    super();
    sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    values = new HashMap<String, Object>();
    // Seeds the cache with everything already stored, so values written in an earlier run are
    // readable without going back to the file.
    Map<String, ?> map = sharedPreferences.getAll();
    if (map != null) {
      for (Map.Entry<String, ?> entry : map.entrySet()) {
        values.put(entry.getKey(), entry.getValue());
      }
    }
    this.editor = sharedPreferences.edit();
    // Each construction replaces the static reference, so code using it reaches the most recently
    // built object.
    instance = this;
  }

  /**
   * The cache empties immediately, but the file is cleared only when the queued task runs. With
   * commit false, the clear reaches the file only when a later commit runs on the new editor.
   */
  public void clearAll(final boolean commit) {
    values.clear();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // A fresh editor drops earlier uncommitted puts, which a commit would apply after clear().
        editor = sharedPreferences.edit().clear();
        if (commit) {
          editor.commit();
        }
      }
    });
  }

  public void remove(final String key, final boolean commit) {
    values.remove(key);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        editor.remove(key);
        if (commit) {
          editor.commit();
        }
      }
    });
  }

  /**
   * Matching keys are collected first because removing from values while iterating its entry set
   * would throw ConcurrentModificationException. The same list is then handed to the worker. For
   * example, the prefix "lvl" removes "lvl1" and "lvl2" but not "xlvl".
   */
  public void removeWithPrefix(final String prefix, final boolean commit) {
    final ArrayList<String> keys = new ArrayList<String>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      String key = entry.getKey();
      if (key.startsWith(prefix)) {
        keys.add(key);
      }
    }
    for (String key : keys) {
      values.remove(key);
    }
    executor.execute(new Runnable() {
      @Override
      public void run() {
        for (String key : keys) {
          editor.remove(key);
        }
        if (commit) {
          editor.commit();
        }
      }
    });
  }

  /**
   * Calling this from inside a queued task would never return, because that running task is
   * counted but not yet completed.
   */
  public void awaitPending() {
    try {
      // Polls every 500 ms until every queued task has completed. An interrupt stops the wait,
      // prints the trace and stays set on the thread for its caller to see.
      while (executor.getTaskCount() != executor.getCompletedTaskCount()) {
        Thread.sleep(500);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Only a stored Boolean counts; a value of any other type under the key yields defValue.
   */
  public boolean getBoolean(String key, boolean defValue) {
    Object object = values.get(key);
    if (object != null && object instanceof Boolean) {
      return (Boolean) object;
    }
    return defValue;
  }

  /**
   * Any Number is accepted and converted, so a stored Integer 3 reads as 3.0f.
   */
  public float getFloat(String key, float defValue) {
    Object object = values.get(key);
    if (object != null && object instanceof Number) {
      return ((Number) object).floatValue();
    }
    return defValue;
  }

  /**
   * Unlike the int and float getters, only a Long qualifies, so an Integer stored under the key
   * yields defValue.
   */
  public long getLong(String key, long defValue) {
    Object object = values.get(key);
    if (object != null && object instanceof Long) {
      return (Long) object;
    }
    return defValue;
  }

  public int getInt(String key) {
    return getIntOr(key, 0);
  }

  /**
   * Any Number is truncated through intValue(), so a stored float 2.7f reads as 2.
   */
  public int getIntOr(String key, int defValue) {
    Object object = values.get(key);
    if (object != null && object instanceof Number) {
      return ((Number) object).intValue();
    }
    return defValue;
  }

  public String getString(String key) {
    return getStringOr(key, null);
  }

  /**
   * Any stored value comes back through toString(), so an Integer 5 returns "5". Only a missing
   * key or a null value gives defValue.
   */
  public String getStringOr(String key, String defValue) {
    Object o = values.get(key);
    if (o != null) {
      return o.toString();
    }
    return defValue;
  }

  public boolean contains(String key) {
    return values.containsKey(key);
  }

  /**
   * Queues the commit behind every earlier write so that it includes them. commit() itself runs at
   * once on the calling thread, without waiting for writes still queued.
   */
  public void commitAsync() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        commit();
      }
    });
  }

  public void commit() {
    editor.commit();
  }

  /**
   * Every put method follows this pattern: the cache changes now and the editor later. With commit
   * false, the change sits in the editor until some later commit runs.
   */
  public void putBoolean(final String key, final boolean value, final boolean commit) {
    values.put(key, value);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        editor.putBoolean(key, value);
        if (commit) {
          editor.commit();
        }
      }
    });
  }

  public void putFloat(final String key, final float value, final boolean commit) {
    values.put(key, value);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        editor.putFloat(key, value);
        if (commit) {
          editor.commit();
        }
      }
    });
  }

  public void putLong(final String key, final long value, final boolean commit) {
    values.put(key, value);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        editor.putLong(key, value);
        if (commit) {
          editor.commit();
        }
      }
    });
  }

  public void putInt(final String key, final int value, final boolean commit) {
    values.put(key, value);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        editor.putInt(key, value);
        if (commit) {
          editor.commit();
        }
      }
    });
  }

  public void putString(final String key, final String value, final boolean commit) {
    values.put(key, value);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        editor.putString(key, value);
        if (commit) {
          editor.commit();
        }
      }
    });
  }

}
