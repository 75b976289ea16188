package com.milerel.kclientlibv60;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * DexClassLoader that asks parentLoader before its own dex. During each lookup, the parent field
 * of parentLoader is pointed at this loader's parent and then set back to this loader. Between
 * calls, parentLoader therefore has this loader as its parent.
 */
class ParentSwapLoader extends DexClassLoader
{

    ClassLoader parentLoader;

    public ParentSwapLoader(String dexPath, String optimizedDir,
                            String libPaths, ClassLoader parentToSwap, ClassLoader parentToUse)
    {
        // parentToSwap becomes this loader's own parent, and parentToUse is the loader searched
        // first.
        super(dexPath, optimizedDir, libPaths, parentToSwap);
        parentLoader = parentToUse;
    }

    @Override
    protected Class findClass(String name) throws ClassNotFoundException
    {
        try
        {
            Field parent = ClassLoader.class.getDeclaredField("parent");
            if (parent != null)
            {
                parent.setAccessible(true);
                parent.set(parentLoader, getParent());

                Class clas = null;
                try
                {
                    Method method = ClassLoader.class.getDeclaredMethod("findClass", new Class[]{String.class});
                    if (method != null)
                    {
                        method.setAccessible(true);
                        clas = (Class) method.invoke(parentLoader, new Object[]{name});
                    }
                }
                catch (Exception e2)
                {
                }

                // Restored even when the lookup failed, so parentLoader never keeps the swapped
                // parent.
                parent.set(parentLoader, this);
                if (clas != null)
                {
                    return clas;
                }
            }
        }
        catch (Exception e2)
        {
        }
        // Falls back to this loader's own dex when reflection fails or parentLoader finds nothing.
        return super.findClass(name);
    }


    @Override
    public String findLibrary(String name)
    {
        try
        {
            Field parent = ClassLoader.class.getDeclaredField("parent");
            if (parent != null)
            {
                parent.setAccessible(true);
                parent.set(parentLoader, getParent());

                String lib = null;
                try
                {
                    Method method = ClassLoader.class.getDeclaredMethod("findLibrary", new Class[]{String.class});
                    if (method != null)
                    {
                        method.setAccessible(true);
                        lib = (String) method.invoke(parentLoader, new Object[]{name});
                    }
                }
                catch (Exception e2)
                {
                }

                parent.set(parentLoader, this);
                if (lib != null)
                {
                    return lib;
                }
            }
        }
        catch (Exception e2)
        {
        }
        return super.findLibrary(name);
    }

    @Override
    public Class loadClass(String name) throws ClassNotFoundException
    {
        try
        {
            Field parent = ClassLoader.class.getDeclaredField("parent");
            if (parent != null)
            {
                parent.setAccessible(true);
                parent.set(parentLoader, getParent());

                Class clas = null;
                try
                {
                    // parentLoader delegates through its swapped parent first, so classes from
                    // parentToSwap are found here too.
                    clas = parentLoader.loadClass(name);
                }
                catch (Exception e2)
                {
                }

                parent.set(parentLoader, this);
                if (clas != null)
                {
                    return clas;
                }
            }
        }
        catch (Exception e2)
        {
        }
        return super.loadClass(name);
    }
}
