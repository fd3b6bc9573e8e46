/*
 * Null-tolerant helpers for collections, maps and arrays. Null counts as empty with size zero, and
 * the mutators return false instead of throwing on a null target. The converters return the
 * argument itself when it already has the target type and a copy otherwise. compare splits two
 * collections into kept, removed and added elements inside a CompareResult, and deleteSame drops
 * later duplicates in place.
 */
package com.jalvalin.graybox.toolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CollectionTk {

    public static boolean isEmpty(Collection list) {
        return list == null || list.isEmpty();
    }

    public static boolean has(Collection list) {
        return !isEmpty(list);
    }

    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    public static boolean has(Map map) {
        return !isEmpty(map);
    }

    public static <T>boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static <T>boolean has(T[] array) {
        return !isEmpty(array);
    }

    public static int sizeof(Collection list) {
        return list == null ? 0 : list.size();
    }

    public static int sizeof(Object[] list) {
        return list == null ? 0 : list.length;
    }

    public static int sizeof(Map map) {
        return map == null ? 0 : map.size();
    }

    public static boolean contains(Collection list, Object object) {
        if(isEmpty(list)) {
            return false;
        }
        return list.contains(object);
    }

    /**
     * Returns false when objects is null or empty, although Collection.containsAll on an empty
     * argument would return true.
     */
    public static <T> boolean containsAll(Collection<T> list, Collection<T> objects) {
        if(isEmpty(list) || isEmpty(objects)) {
            return false;
        }
        return list.containsAll(objects);
    }

    /**
     * Also returns false when the collection rejects the element, for example a duplicate added to
     * a HashSet.
     */
    public static <T> boolean add(Collection<T> list, T object) {
        return list != null && list.add(object);
    }

    public static <T> boolean add(Collection<T> list, Collection<T> objects) {
        return list != null && objects != null && list.addAll(objects);
    }

    public static <T> boolean remove(Collection<T> list, T object) {
        return list != null && list.remove(object);
    }

    public static <T> boolean remove(Collection<T> list, Collection<T> objects) {
        return list != null && objects != null && list.removeAll(objects);
    }

    /**
     * When list is non-null, listClass is ignored and the object is appended. When list is null, a
     * new collection is made only if listClass is exactly ArrayList, LinkedList or HashSet. Any
     * other class, including a subclass or null, yields null and drops the object. The cast to E
     * is unchecked, so a mismatched target type fails at the caller's assignment.
     */
    public static <E extends Collection<T>, T> E addOrCreate(
            Collection<T> list,
            T object,
            Class<? extends Collection> listClass
    ) {
        if(list == null) {
            if(listClass == ArrayList.class) {
                list = new ArrayList<T>();
            } else if(listClass == LinkedList.class) {
                list = new LinkedList<T>();
            } else if(listClass == HashSet.class) {
                list = new HashSet<T>();
            }
        }
        if(list == null) {
            return null;
        }
        list.add(object);
        return (E) list;
    }

    public static <T>ArrayList<T> toArrayList(Collection<T> list) {
        return toArrayList(list, false);
    }

    /**
     * An ArrayList argument is returned as is, so changing the result changes the caller's list.
     * Any other collection is copied.
     */
    public static <T>ArrayList<T> toArrayList(Collection<T> list, boolean createEmptyOnNull) {
        if(list instanceof ArrayList) {
            return (ArrayList<T>)list;
        }
        if(list != null) {
            return new ArrayList<T>(list);
        }
        return createEmptyOnNull ? new ArrayList<>() : null;
    }

    /**
     * Null stays null and an empty array gives a new empty list. The Arrays.asList view is copied
     * so the result can grow.
     */
    public static <T>ArrayList<T> toArrayList(T[] list) {
        if(list == null) {
            return null;
        } else if(list.length == 0) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(Arrays.asList(list));
    }

    public static <T>ArrayList<T> toArrayList(T[] list, boolean createEmptyOnNull) {
        if(list == null && createEmptyOnNull) {
            return new ArrayList<T>();
        }
        return toArrayList(list);
    }

    public static <T>HashSet<T> toHashSet(Collection<T> list) {
        return toHashSet(list, false);
    }

    public static <T>HashSet<T> toHashSet(Collection<T> list, boolean createEmptyOnNull) {
        if(list instanceof HashSet) {
            return (HashSet<T>)list;
        }
        if(list != null) {
            return new HashSet<T>(list);
        }
        return createEmptyOnNull ? new HashSet<>() : null;
    }

    public static <T>HashSet<T> toHashSet(T[] list) {
        if(list == null) {
            return null;
        } else if(list.length == 0) {
            return new HashSet<T>();
        }
        return new HashSet<T>(Arrays.asList(list));
    }

    public static <T>HashSet<T> toHashSet(T[] list, boolean createEmptyOnNull) {
        if(list == null && createEmptyOnNull) {
            return new HashSet<T>();
        }
        return toHashSet(list);
    }

    /**
     * A null array argument yields an empty list instead of null.
     */
    public static <T> ArrayList<T> newArrayList(T...list) {
        return list != null ? new ArrayList<T>(Arrays.asList(list)) : new ArrayList<T>();
    }

    public static <T> ArrayList<T> newArrayList(Collection<T> list) {
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    public static <T> HashSet<T> newHashSet(T...list) {
        return list != null ? new HashSet<T>(Arrays.asList(list)) : new HashSet<T>();
    }

    public static <T> HashSet<T> newHashSet(Collection<T> list) {
        return list == null ? new HashSet<T>() : new HashSet<T>(list);
    }

    /**
     * Example: one=[a,b,c] and two=[b,c,d] give retainList [b,c], removeList [a] and addList [d].
     * Duplicates follow equals and keep their counts: one=[a,a,b] and two=[a] give retainList
     * [a,a], removeList [b] and an empty addList. On the early returns, the lists not assigned
     * stay null, and all three are null when both inputs are empty.
     */
    public static <T> CompareResult<T> compare(Collection<T> one, Collection<T> two) {
        final CompareResult<T>			compareResult = new CompareResult<T>();

        if(isEmpty(one)) {
            if(has(two)) {
                compareResult.addList = new ArrayList<T>(two);
            }
            return compareResult;
        }
        if(isEmpty(two)) {
            compareResult.removeList = new ArrayList<T>(one);
            return compareResult;
        }

        final ArrayList<T>		oneCopy = new ArrayList<T>(one);
        final ArrayList<T>		twoCopy = new ArrayList<T>(two);
        // Starting from one's copy makes retainList follow one's order and multiplicity.
        final ArrayList<T>		retains = new ArrayList<T>(oneCopy);

        retains.retainAll(twoCopy);
        oneCopy.removeAll(retains);
        twoCopy.removeAll(retains);

        compareResult.retainList = retains;
        compareResult.removeList = oneCopy;
        compareResult.addList = twoCopy;

        return compareResult;
    }

    /**
     * Walks backward so removals never shift the indices still to be visited. indexOf gives the
     * first equal element, so any later copy is removed and the first occurrence stays. Example:
     * [x,y,x] becomes [x,y]. The cost is quadratic in size.
     */
    public static <T> void deleteSame(List<T> in) {
        if(sizeof(in) < 2) {
            return;
        }
        for(int i=in.size()-1; i>=0; --i) {
            if(in.indexOf(in.get(i)) != i) {
                in.remove(i);
            }
        }
    }

    /**
     * Works on a copy, so the input is untouched, and a null input gives an empty list.
     */
    public static <T> ArrayList<T> deleteSameCreate(List<T> in) {
        final ArrayList<T>		ret = newArrayList(in);

        deleteSame(ret);
        return ret;
    }

    public static class CompareResult<T> {
        public ArrayList<T>			addList;
        public ArrayList<T>			removeList;
        public ArrayList<T>			retainList;

        /**
         * Ignores retainList, so two null or empty inputs also count as the same.
         */
        public boolean isSame() {
            return isEmpty(addList) && isEmpty(removeList);
        }

        public boolean hasAdds() {
            return has(addList);
        }

        public boolean hasRemoves() {
            return has(removeList);
        }
    }
}
