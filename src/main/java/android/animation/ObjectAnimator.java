/*
 * Extends the value animator so that each applied frame also pushes the current animated value
 * into a target object through a setter found by reflection. The factory methods pair a target and
 * a property name with float, int, color or evaluator-driven keyframes. On every frame, apply
 * first lets the superclass record the fraction and notify update listeners. It then derives the
 * setter name and searches the target's class chain for a one-argument method whose parameter can
 * receive the value.
 */
package android.animation;

import java.lang.reflect.Method;

public final class ObjectAnimator extends ValueAnimator {
    private Object target;
    private String property;

    public ObjectAnimator() {}

    private ObjectAnimator(Object target, String property) {
        this.target = target;
        this.property = property;
    }

    public static ObjectAnimator ofFloat(Object target, String property, float... values) {
        ObjectAnimator animator = new ObjectAnimator(target, property);
        animator.setFloatValues(values);
        return animator;
    }

    public static ObjectAnimator ofInt(Object target, String property, int... values) {
        ObjectAnimator animator = new ObjectAnimator(target, property);
        animator.setIntValues(values);
        return animator;
    }

    /**
     * Unlike the value animator's own color factory, which sets a flag, colors here go through the
     * evaluator branch of getAnimatedValue, which hands each pair of int keyframes to the
     * evaluator as Integers.
     */
    public static ObjectAnimator ofArgb(Object target, String property, int... values) {
        ObjectAnimator animator = ofInt(target, property, values);
        animator.setEvaluator(new ArgbEvaluator());
        return animator;
    }

    public static ObjectAnimator ofObject(Object target, String property, TypeEvaluator evaluator, Object... values) {
        ObjectAnimator animator = new ObjectAnimator(target, property);
        animator.setObjectValues(values);
        animator.setEvaluator(evaluator);
        return animator;
    }

    @Override public ObjectAnimator setDuration(long duration) { super.setDuration(duration); return this; }
    @Override public void setTarget(Object target) { this.target = target; }
    public Object getTarget() { return target; }
    public void setPropertyName(String property) { this.property = property; }
    public String getPropertyName() { return property; }
    public void setAutoCancel(boolean autoCancel) {}

    @Override void apply(float fraction) {
        super.apply(fraction);
        if (target == null || property == null || property.isEmpty()) return;
        Object value = getAnimatedValue();
        if (value == null) return;
        // For the property "alpha" this builds "setAlpha"; only the first character changes case,
        // so "Alpha" also resolves to "setAlpha".
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        Class<?> type = target.getClass();
        while (type != null) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
                Class<?> parameter = method.getParameterTypes()[0];
                // Number values are narrowed to the float or int the setter declares, so an int
                // keyframe can drive a float setter; any other parameter type takes the value only
                // if it is already an instance.
                Object converted = parameter == float.class || parameter == Float.class
                        ? ((Number) value).floatValue()
                        : parameter == int.class || parameter == Integer.class ? ((Number) value).intValue()
                        : parameter.isInstance(value) ? value : null;
                // A parameter of a type such as double yields null here, so that overload is
                // skipped and the search continues.
                if (converted == null || !(value instanceof Number) && !parameter.isInstance(value)) continue;
                try {
                    method.setAccessible(true);
                    method.invoke(target, converted);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
                // The search stops at the first compatible setter even if invoking it threw, so
                // later overloads and superclass methods are never tried.
                return;
            }
            // getDeclaredMethods covers only the class itself, so the walk up the superclass chain
            // is what finds inherited and private setters.
            type = type.getSuperclass();
        }
    }
}
