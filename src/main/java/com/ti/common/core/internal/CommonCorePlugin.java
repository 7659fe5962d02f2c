package com.ti.common.core.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;

public class CommonCorePlugin
{
    /**
     * @return whether a content type for the file name is the given one or derived from it
     */
    public static boolean isFileOfContentType(String fileName, String contentTypeId)
    {
        IContentTypeManager manager = Platform.getContentTypeManager();
        IContentType contentType = manager.getContentType(contentTypeId);
        // An unknown content type id gives false rather than an error.
        if (contentType == null)
            return false;
        // Types are found by file name alone; a match counts if it is the type or derived from it.
        for (IContentType type : manager.findContentTypesFor(fileName)) {
            if (type.isKindOf(contentType))
                return true;
        }
        return false;
    }
}
