/*
 * Process-wide singleton that reaches StorageManager and StorageVolume through reflection to list
 * volumes, read mount states and classify each volume as internal, SD card, USB or unknown. The
 * volume list is re-fetched on every call, so nothing is cached. A volume is classified in one of
 * two ways. On devices that report a particular system shared library, removable means card and
 * anything else is internal. Otherwise the volume's description is compared with system label
 * strings looked up by field name. Reflection failures are swallowed and surface as null, an empty
 * array or 0. A static list of paths being ejected is also kept for StorageUtilityImp to consult.
 */
package com.velnenor.photoanalyzer.storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * StorageManagerIf 
 * 	android.os.storage.StorageManager
 * 
 */
public class StorageManagerIf {
    private static final String SUB_TAG = "[StorageManagerIf]: ";
    private static final boolean DEBUG = false;

    /**
     * Created on the first `getInstance` call; the Context passed then is kept for the process
     * lifetime, and later contexts are ignored.
     */
    private static StorageManagerIf instance = null;
    private StorageManager storageManager = null;
    private Context mContext;

    /**
     * vol.name
    */
    public static enum StorageType {

        INTERNAL, EXTERNAL_CARD, EXTERNAL_USB, UNKNOWN
    }

    
    /**
     * Paths added and removed through the synchronized helpers below. StorageUtilityImp reads the
     * list directly to report a volume as unavailable even while its state still says mounted.
     */
    static ArrayList<String> sEjectPathList = new ArrayList<String>();

    private StorageManagerIf(Context context) {
        // "storage" is the STORAGE_SERVICE name. If this yields null, the helpers below return
        // null, and `getVolumeList` turns that into no volumes.
        storageManager = (StorageManager) context.getSystemService("storage");
        mContext = context;
    }

    public static synchronized StorageManagerIf getInstance(Context context) {
        if (instance == null) {
            instance = new StorageManagerIf(context);
        }
        return instance;
    }

    public static synchronized void addEjectPath(String path) {
        sEjectPathList.add(path);
    }

    public static synchronized void removeEjectPath(String path) {
        // `remove(Object)` drops only the first match, so a path added twice needs two removals.
        sEjectPathList.remove(path);
    }


    /**
    * StorageVolume Array
    * 
    * @return StorageVolume Array
    */
    public StorageVolume[] getVolumeList() {
        // Null from reflection, or from a missing manager, becomes an empty array, so every caller
        // can iterate without a null check.
        Parcelable[] temps = _getVolumeList();
        StorageVolume[] svolist = null;
        if (temps == null) {
            svolist = new StorageVolume[0];
        } else {
            svolist = new StorageVolume[temps.length];
            for (int i = 0, size = svolist.length; i < size; i++) {
                svolist[i] = (StorageVolume) temps[i];
            }
        }

        return svolist;
    }



    /**
     * Get Volume Path
     * @return	Volume Path, Null
     */
    public String[] getVolumePaths() {
        // `getVolumeList` never returns null, so `paths` is always an array of the same length,
        // possibly empty.
        StorageVolume[] svolist = getVolumeList();
        String[] paths = null;
        if (svolist == null) {
            paths = null;
        } else {
            int size = svolist.length;
            paths = new String[size];
            for (int i = 0; i < size; i++) {
                paths[i] = svolist[i].getPath();
            }
        }

            return paths;
        }

    public String getVolumeState(String mountPoint) {
        // Null when the manager is missing, the method cannot be found or the call fails.
        return _getVolumeState(mountPoint);
        }


    /**
     * Get Volume Type
     * @param mountPoint
     * @return	Volume Type
     * 
     */
    public StorageType getVolumeType(String mountPoint)
        throws FileNotFoundException {
        StorageVolume[] svolist = getVolumeList();

        StorageType sType = null;
        // Paths must match exactly; a mount point given with an extra trailing slash finds
        // nothing.
        if (svolist != null) {
            for (StorageVolume v : svolist) {
                if (v.getPath().equals(mountPoint)) {
                    sType = getVolumeTypeGen(v);
                    break;
                }
            }
        }

        if (sType != null) {
            return sType;
        } else {
            // Only an unmatched path ends here, because `getVolumeTypeGen` never returns null for
            // a matched volume.
            throw new FileNotFoundException("No such storage volume");
        }
    }

    String getVolumePath(StorageType storageType) {
        String retPath = null;
        StorageVolume[] svolist = getVolumeList();

        // The first volume whose type matches wins; null when none matches.
        for (StorageVolume v : svolist) {
            StorageType sType = getVolumeTypeGen(v);
            if (sType == storageType) {
                retPath = v.getPath();
                break;
            }
        }

        return retPath;
    }

    private StorageType getVolumeTypeGen(StorageVolume volume) {
        StorageType sType = StorageType.UNKNOWN;
        StorageType type = null;
            // Checks the shared library list again on each call; it is not cached.
            if (isTablet(mContext)) {
                type = getVolumeTypeTablet(volume);
            } else {
                type = getVolumeType(volume);
            }

        // Turns a null from either helper into UNKNOWN, so callers always get a value.
        if (type != null) {
            sType = type;
        }

        return sType;
    }

    private StorageType getVolumeTypeTablet(StorageVolume volume) {
        StorageType sType = null;
        if (volume.isRemovable()) {
            sType = StorageType.EXTERNAL_CARD;
        } else {
            sType = StorageType.INTERNAL;
        }
        return sType;
    }
    

    /**
     * A null description fails every `equals` test below, so the volume becomes UNKNOWN.
     */
    private StorageType getVolumeType(StorageVolume volume) {
        StorageType sType = null;

        Resources res = Resources.getSystem();

        String name = getDescription(volume);

        // The description is matched against the system's own label strings, looked up by resource
        // field name.
        String internalName = getString(res, "storage_internal");
        if (internalName.equals(name)) {
            sType = StorageType.INTERNAL;
        } else {
            String sdCardName = getString(res, "storage_sd_card");
            if (sdCardName.equals(name)) {
                sType = StorageType.EXTERNAL_CARD;
            } else {
                String usbName = getString(res, "storage_usb");
                if (usbName.equals(name)) {
                    sType = StorageType.EXTERNAL_USB;
                } else {
                    sType = StorageType.UNKNOWN;
                }
            }
        }
        return sType;
    }

    /**
     * Get a StorageVolume Description
     * 
     * @param volume
     * @return Description
     */
    private String getDescription(StorageVolume volume) {
        Method method = null;
        String name = null;

        // Tries `getDescription(Context)` first and falls back to the no-argument form, whichever
        // the platform exposes; null if neither exists.
        method = getStorageVolumeMethod("getDescription", new Class<?>[] {
            Context.class });
        if (method != null) {
            name = (String) StorageManagerIf.invoke(method, volume, mContext);
        } else {
            method = getStorageVolumeMethod("getDescription", new Class<?>[] {});
            if (method != null) {
                name = (String) StorageManagerIf.invoke(method, volume);
            }
        }

        return name;
    }

    private String getString(Resources res, String fieldName) {
        // A label whose id can't be found is empty, which no volume description matches.
        int id = getResInt(fieldName);
        return id == 0 ? "" : res.getString(id);
    }

    private int getResInt(String fieldName) {
        int fieldint = 0;

        try {
            // Finds the nested `R$string` class among the internal R class's members and reads the
            // named static int field. Any lookup failure leaves the result at 0.
            Class<?> localClass = Class.forName("com.android.internal.R");
            if (localClass != null) {
                Class<?> str = null;
                Class<?> arrayOfClass[] = localClass.getClasses();
                for (Class<?> localClass2 : arrayOfClass) {
                    if (localClass2.getName().equals("com.android.internal.R$string")) {
                        str = localClass2;
                        break;
                    }
                }
                if (str != null) {
                    Field field = str.getField(fieldName);
                    fieldint = field.getInt(null);
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        return fieldint;
    }



    private String _getVolumeState(String mnt) {
        StorageManager sm = this.storageManager;
        String state = null;

        Method method = null;
        if (sm != null) {
            method = StorageManagerIf.getStorageManagerMethod("getVolumeState",
                    new Class[] {String.class });
            Object obj = StorageManagerIf.invoke(method, sm,
                                new Object[] {mnt });
            state = (String) obj;
        }
        return state;
    }


    private Parcelable[] _getVolumeList() {
        StorageManager sm = this.storageManager;
        Parcelable[] paps = null;

        Method method = null;
        if (sm != null) {
            method = StorageManagerIf.getStorageManagerMethod("getVolumeList",
                    new Class[] {});
            Object obj = StorageManagerIf.invoke(method, sm,
                                new Object[] {});
            paps = (Parcelable[]) obj;
        }

        return paps;
    }

    /**
     * A null method, or any failure including an exception thrown by the target, yields null
     * instead of propagating.
     */
    private static Object invoke(Method method, Object receiver, Object... args) {
        Object obj = null;
        if (method != null) {
            try {
                obj = method.invoke(receiver, args);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

        return obj;
    }


    private static Method getStorageManagerMethod(String name,
            Class<?>[] type) {
        Method method = null;
        try {
            Class<?> c = Class.forName("android.os.storage.StorageManager");
            method = c.getMethod(name, type);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        }

        return method;
    }

    /**
     * Marks the device as a tablet when any system shared library name equals the given string.
     */
    private static boolean isTablet(Context context) {
        boolean isTablet = false;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            String[] sharedLibs = packageManager.getSystemSharedLibraryNames();
            for (String str : sharedLibs) {
                if (str.equals("com.sony.tablet")) {
                    isTablet = true;
                }
            }
        }
        return isTablet;
    }


    private static Method getStorageVolumeMethod(String name,
            Class<?>[] type) {
        Method method = null;
        try {
            Class<?> c = Class.forName("android.os.storage.StorageVolume");
            method = c.getMethod(name, type);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        }
        return method;
    }
}
