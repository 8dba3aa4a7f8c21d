// Stand-in for the hybrid app runtime's type helper.
package cn.mewmew.support.runtime.android.libmewutil;

public class TypeSolution {

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value) {
        return (T) value;
    }
}
