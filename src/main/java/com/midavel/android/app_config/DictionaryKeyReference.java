/*
 * Lets a binding read and write one key of an AppConfig.Dictionary; each read or write goes to the
 * dictionary at call time, and nothing is cached here.
 */
package com.midavel.android.app_config;

/**
 * Binding target that is one key of an AppConfig.Dictionary.
 */
public class DictionaryKeyReference implements Binding.Reference {
    private final AppConfig.Dictionary dictionary;
    private final String key;

    public DictionaryKeyReference(AppConfig.Dictionary dictionary, String key) {
        this.dictionary = dictionary;
        this.key = key;
    }

    @Override
    public Object read() {
        return dictionary.get(key);
    }

    @Override
    public void write(Object value) {
        dictionary.put(key, value);
    }
}
