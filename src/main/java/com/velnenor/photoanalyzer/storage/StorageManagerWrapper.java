/*
 * Reads storage volumes and their mount state from the platform storage service by reflection. It
 * classifies each volume by matching its description against system string labels.
 * getStorageVolume fetches the volume list, types each entry with getVolumeType and builds a
 * LocalStorageVolume for the first match; getVolumeState serves StorageManagerImpl.isAvailable.
 * When a lookup or call fails with one of the caught reflection exceptions, the result is null or
 * 0 rather than a thrown exception. Callers then see a null path, a null state or an UNKNOWN type.
 */
package com.velnenor.photoanalyzer.storage;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.os.storage.StorageVolume;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class StorageManagerWrapper {

    private static final String SUB_TAG = "[StorageManagerWrapper]: ";
    private static final boolean DEBUG = false;

    private StorageManagerWrapper() {

    }

    public static LocalStorageVolume getStorageVolume(
            Context context, StorageType storageType) {
        // The first volume whose description maps to the requested type wins. If none matches, the
        // result has a null path and id 0, which isSupport reports as unsupported.
        StorageVolume[] volumes = getVolumeList(context);
        if (volumes != null) {
            for (int i = 0, count = volumes.length; i < count; i++) {
                if (storageType == getVolumeType(context, volumes[i])) {
                    return new LocalStorageVolume(volumes[i].getPath(),
                            getStorageId(volumes[i]), storageType);
                }
            }
            return new LocalStorageVolume(null, 0,
                    storageType);
        }
        return new LocalStorageVolume(null, 0,
                storageType);
    }

    /**
     * The storage id that Android 15 no longer hands out: 65537 for the primary volume, else a
     * stable non-zero id derived from the volume's path.
     */
    static int getStorageId(StorageVolume volume) {
        // The masked hash (0 to 32767) plus 2 fills the upper 16 bits and the low bits are 1, so a
        // non-primary id never equals the primary's. For example, a masked hash of 5 gives (7 <<
        // 16) | 1 = 458753.
        return volume.isPrimary() ? 0x00010001
                : (((volume.getPath().hashCode() & 0x7fff) + 2) << 16) | 1;
    }

    public static String getVolumeState(Context context, String mountPoint) {
        // _getVolumeState returns null if this service is missing.
        android.os.storage.StorageManager storageManager =
                (android.os.storage.StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        return _getVolumeState(storageManager, mountPoint);
    }

    private static StorageVolume[] getVolumeList(Context context) {
        android.os.storage.StorageManager storageManager =
                (android.os.storage.StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] result = null;
        // A failed reflective call yields an empty array rather than null.
        Parcelable[] list = _getVolumeList(storageManager);
        if (list == null) {
            result = new StorageVolume[0];
        } else {
            int length = list.length;
            result = new StorageVolume[length];
            for (int i = 0; i < length; i++) {
                // Each Parcelable is cast to StorageVolume so that getPath and isPrimary can be
                // called on it.
                result[i] = (StorageVolume) list[i];
            }
        }
        return result;
    }

    private static StorageType getVolumeType(Context context, StorageVolume volume) {
        // The labels come from the system resources, so matching uses the device's own wording for
        // internal, SD card and USB storage. A null description, or one that matches no label,
        // maps to UNKNOWN.
        Resources r = Resources.getSystem();
        String description = getDescription(context, volume);
        return getString(r, "storage_internal").equals(description) ? StorageType.INTERNAL
                : getString(r, "storage_sd_card").equals(description) ? StorageType.EXTERNAL_CARD
                        : getString(r, "storage_usb").equals(description) ? StorageType.EXTERNAL_USB
                                : StorageType.UNKNOWN;
    }

    private static String getDescription(Context context, StorageVolume volume) {
        String description = null;

        // Tries getDescription(Context) first and then the no-argument form; if neither exists,
        // the description stays null.
        Method method = getStorageVolumeMethod("getDescription", new Class<?>[] {
            Context.class
        });
        if (method != null) {
            description = (String) invoke(method, volume, context);
        } else {
            method = getStorageVolumeMethod("getDescription", new Class<?>[] { });
            if (method != null) {
                description = (String) invoke(method, volume);
            }
        }
        return description;
    }

    private static String getString(Resources res, String fieldName) {
        // A label whose id can't be found is empty, which no volume description matches.
        int id = getResInt(fieldName);
        return id == 0 ? "" : res.getString(id);
    }

    private static int getResInt(String fieldName) {
        int resInt = 0;
        Class<?> clazz;
        try {
            // Finds the nested string class of the internal resource class by name, then reads the
            // named static int field; any of the caught failures leaves 0.
            clazz = Class.forName("com.android.internal.R");
            if (clazz != null) {
                Class<?> clazzString = null;
                Class<?>[] list = clazz.getClasses();
                for (Class<?> c : list) {
                    String name = c.getName();
                    if (name.equals("com.android.internal.R$string")) {
                        clazzString = c;
                        break;
                    }
                }
                if (clazzString != null) {
                    // getInt(null) reads a static field, so no instance is needed.
                    resInt = clazzString.getField(fieldName).getInt(null);
                }
            }
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalArgumentException
                | IllegalAccessException e1) {
            //NO_OP
        }
        return resInt;
    }

    private static String _getVolumeState(android.os.storage.StorageManager storageManager, String mountPoint) {
        String s = null;
        if (storageManager != null) {
            // The method is resolved again on each call; if it isn't found, invoke receives null
            // and returns null.
            Method method = getStorageManagerMethod("getVolumeState", new Class<?>[] {
                String.class
            });
            s = (String) invoke(method, storageManager, mountPoint);
        }
        return s;
    }

    private static Parcelable[] _getVolumeList(android.os.storage.StorageManager storageManager) {
        Parcelable[] parcelables = null;
        if (storageManager != null) {
            Method method = getStorageManagerMethod("getVolumeList", new Class<?>[] {});
            parcelables = (Parcelable[]) invoke(method, storageManager);
        }
        return parcelables;
    }

    private static Object invoke(Method method, Object receiver,
            Object... args) {
        Object o = null;
        try {
            // A null method yields null instead of a call.
            if (method != null) {
                o = method.invoke(receiver, args);
            }
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            // NO_OP
        } catch (Throwable e) {
            // Anything else, such as an unchecked exception or error thrown by Method.invoke
            // itself, is rethrown unchanged.
            throw e;
        }
        return o;
    }

    private static Method getStorageManagerMethod(String methodName, Class<?>[] classes) {
        Method method = null;
        Class<?> clazz;
        try {
            // getMethod finds only public methods, inherited ones included; a missing method gives
            // null.
            clazz = Class.forName("android.os.storage.StorageManager");
            method = clazz.getMethod(methodName, classes);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // NO_OP
        }
        return method;
    }

    private static Method getStorageVolumeMethod(String methodName, Class<?>[] classes) {
        Method method = null;
        Class<?> clazz;
        try {
            // Does the same lookup on the volume class; a null result lets getDescription fall
            // back to its other signature.
            clazz = Class.forName("android.os.storage.StorageVolume");
            method = clazz.getMethod(methodName, classes);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // NO_OP
        }
        return method;
    }

}
