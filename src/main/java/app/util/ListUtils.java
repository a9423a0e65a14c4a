/*
 * Small helpers for string arrays and lists: case-insensitive membership, building a mutable
 * ArrayList from varargs, and comma joining.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ListUtils {
    public static boolean containsIgnoreCase(String[] strArr, String str) {
        for (String str2 : strArr) {
            if (str.equalsIgnoreCase(str2)) {
                return true;
            }
        }
        return false;
    }

    public static List newList(Object... objArr) {
        ArrayList arrayList = new ArrayList(objArr.length);
        Collections.addAll(arrayList, objArr);
        return arrayList;
    }

    public static String join(List list) {
        // Elements are joined with a bare comma and no space; an empty list gives the empty
        // string.
        return String.join("," , list);
    }
}
