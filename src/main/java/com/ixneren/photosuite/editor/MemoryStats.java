/*
 * Records memory figures as named values on the shared reporter, formatted as readable sizes. Both
 * methods set maxProcMemory, the VM's heap limit, while free memory goes under a different key in
 * each.
 */
package com.ixneren.photosuite.editor;

import app.util.StringUtils;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;

public abstract class MemoryStats {
    
    public static void logMemoryUsage(int otherInBytes) {
        MessageLogger reporter = ReporterHolder.getReporter();
        
        reporter.setValue("maxProcMemory", StringUtils.formatSize(Runtime.getRuntime().maxMemory()));
        // The caller-supplied byte count is stored under the bitmapMemorySizeInBytes key.
        reporter.setValue("bitmapMemorySizeInBytes", StringUtils.formatSize(otherInBytes));
        reporter.setValue("freeMemoryInBytes", StringUtils.formatSize(AppInfo.getFreeMemory()));
    }
    
    public static void logAvailableMemory() {
        MessageLogger reporter = ReporterHolder.getReporter();
        
        reporter.setValue("maxProcMemory", StringUtils.formatSize(Runtime.getRuntime().maxMemory()));
        reporter.setValue("availableMemory", StringUtils.formatSize(AppInfo.getFreeMemory()));
    }

}
