/*
 * Chains Procyon type loaders: each loader is asked in list order, and the first one that succeeds
 * ends the lookup. The list is copy-on-write, so it can be appended to while a lookup runs.
 */
package kd.bos.check.core;

import com.strobel.assembler.metadata.Buffer;
import com.strobel.assembler.metadata.ITypeLoader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 按顺序委托给可追加的加载器列表, 第一个能加载的加载器生效
 */
public class TypeLoader implements ITypeLoader {

    private final List<ITypeLoader> typeLoaders = new CopyOnWriteArrayList<>();

    public List<ITypeLoader> getTypeLoaders() {
        return typeLoaders;
    }

    @Override
    public boolean tryLoadType(String internalName, Buffer buffer) {
        for (ITypeLoader typeLoader : typeLoaders) {
            if (typeLoader.tryLoadType(internalName, buffer)) {
                return true;
            }
            // Resets the buffer so the next loader starts from a clean buffer.
            buffer.reset();
        }
        return false;
    }
}
