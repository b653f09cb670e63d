/*
 * Sets up a canvas cache in a temporary directory and records whether setup succeeded; all the
 * work happens in the constructor, and isReady() reports the outcome. The device must be an
 * emulator model or have a brand or manufacturer matching a fixed name, ignoring case, and the
 * context must be non-null with a positive width and height. The directory path is chosen once and
 * kept in a static field, then created if missing. A CanvasCache built there gets the size and
 * must initialize before ready becomes true, and the getters read from that cache.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.File;

public final class CanvasInitializer implements CanvasSource
{
    private boolean ready = false;
    private CanvasCache cache = null;
    /**
     * Static, so the first instance that reaches the directory step fixes the path for the whole
     * process; dir arguments given to later instances are ignored.
     */
    private static String tempPath = null;    
    private boolean keepTemp = true;
    private boolean persistCache = true;
    
    public CanvasInitializer(Context context, int width, int height, boolean keepTemp, boolean persistCache, String dir)
    {
        this.ready = false;
        this.cache = null;
        this.keepTemp = true;
        this.persistCache = true;
        
        new CanvasLink(this);
        
        ready = false;
        // i serves first as the device-accepted flag (1 accepted, 0 rejected) and later, after
        // being reset at the cache step, as the size-accepted flag.
        int i = 0;
        
        String model = Build.MODEL;
        // emulator builds are always accepted
        boolean isSupportedModel = (Build.MODEL.compareToIgnoreCase("google_sdk") == 0) || (Build.MODEL.compareToIgnoreCase("sdk") == 0);
        
        if(!isSupportedModel)
        {
            String supportedBrand = Build.BRAND;
            String supportedManufacturer = Build.MANUFACTURER;
            // A null brand or a null manufacturer rejects the device.
            if((supportedBrand != null) && (supportedManufacturer != null))
            {
                String device = Build.DEVICE;
                // The device is rejected only when neither brand nor manufacturer matches; a match
                // on either one is enough.
                if((supportedBrand.compareToIgnoreCase("Samsung") != 0) && (supportedManufacturer.compareToIgnoreCase("Samsung") != 0))
                {
                    new StringBuilder("Device(").append(device).append("), Model(").append(model).append("), Brand(")
                            .append(supportedBrand).append("), Manufacturer(").append(supportedManufacturer).append(") is not a Saumsung device.");
                    i = 0;
                }
                else
                {
                    i = 1;
                }
            }
            else
            {
                i=0;
            }
        }
        else
        {
            i=1;
        }       
        
        if((i != 0) && (context != null) && (width > 0) && (height > 0))
        {
            if(tempPath == null)
            {
                // Example: with a files directory of /data/x/files, the path becomes
                // /data/x/Temp/; a non-null dir gets a fixed subfolder name appended instead.
                if(dir == null)
                {
                    tempPath = context.getFilesDir().getParent();
                    tempPath = tempPath + "/Temp/";
                }
                else
                {
                    tempPath = dir;
                    tempPath = tempPath + "/SPenSDKTemp/";
                }
            }
            File file = new File(tempPath);
            if(!file.exists())
            {
                boolean mkdir_result = file.mkdirs();
                // If the directory cannot be created, the constructor returns early with cache
                // null and ready false.
                if(!mkdir_result)
                {
                    return;
                }
            }
            else
            {
                file.mkdirs();
            }

            // keepTemp and persistCache are stored only once the directory exists; on earlier
            // exits both stay true.
            this.keepTemp = keepTemp;
            this.persistCache = persistCache;
            
            cache = new CanvasCache(tempPath, keepTemp, persistCache);
            i = 0;
            if(cache != null) 
            {
                boolean hasCache = hasCache();
                if (hasCache)
                {
                    if((width > 0) && (height > 0))
                    {
                        cache.setWidth(width);
                        cache.setHeight(height);
                        i = 1;
                    }
                    else
                    {
                        new StringBuilder("Invalid Canvas Resolution : width =").append(width).append(", height=")
                                .append(height);
                    }
                }
                if(i != 0)
                {
                    new CaptureFactory();
                    // ready becomes true only when initialize succeeds; otherwise the cache is
                    // kept but ready stays false.
                    if(cache.initialize())
                    {
                        ready = true;
                    }                    
                }
            }            
        }
    }
    
    @Override
    public final boolean isReady()
    {
        return ready;
    }
    
    private boolean hasCache()
    {
        return cache != null;
    }
    
    /**
     * The width argument is not consulted; the answer is whether a cache was built.
     */
    @Override
    public final boolean isResolutionValid(int width)
    {
        return hasCache();
    }
  
    /**
     * cache is null when the constructor returned before building it, so calling these getters
     * then throws NullPointerException; a cache always exists when isReady() is true.
     */
    @Override
    public final String getCachePath()
    {
        return cache.getPath();
    }
  
    @Override
    public final int getCanvasWidth()
    {
        return cache.getWidth();
    }
  
    @Override
    public final int getCanvasHeight()
    {
        return cache.getHeight();
    }
}
