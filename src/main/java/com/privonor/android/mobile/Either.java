/*
 * Holds exactly one value tagged as left or right, and the tag decides which of a pair of
 * functions or consumers runs; most methods test the tag and then read the single untyped value
 * through an unchecked cast. Factories build instances from a value, a boolean, a possibly null
 * value or an Optional, and merge turns a list of them into one result that is right only when
 * every element is right. Instances are immutable: every map and flatMap returns a new instance
 * instead of changing this one.
 */
package com.privonor.android.mobile;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class Either<A, B> {
    /**
     * Source-only marker for the int tag; its two constants are the only values the private
     * constructor is given.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface Type {
        int LEFT = 0, RIGHT = 1;
    }

    private final @Type
    int type;
    /**
     * Payload of whichever side type names; it is stored as Object so one field serves both sides,
     * and it can be null through the unit factories or null arguments.
     */
    private final Object value;

    private Either(@Type int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static <A, B> Either<A, B> left(A value) {
        return new Either<>(Type.LEFT, value);
    }

    public static <B> Either<Void, B> leftUnit() {
        return new Either<>(Type.LEFT, null);
    }

    /**
     * Folds from left to right, starting from a right holding an empty list; each step copies the
     * accumulated list and appends the next right value, so [right(1), right(2)] gives right([1,
     * 2]) and an empty list gives right([]). Once the accumulator is left, flatMapRight keeps it,
     * so [right(1), left(e), left(f)] gives left(e), the first left met, though every element is
     * still visited.
     */
    public static <A, B> Either<A, List<B>> merge(List<Either<A, B>> list) {
        return list.stream().reduce(
                Either.right(Collections.<B>emptyList()),
                (a, b) -> a.flatMapRight(a2 ->
                        b.mapRight(b1 -> {
                            List<B> merged = new ArrayList<>(a2.size() + 1);
                            merged.addAll(a2);
                            merged.add(b1);
                            return merged;
                        })
                ),
                (a, b) -> a.flatMapRight(a1 -> b.mapRight(b1 -> {
                    List<B> merged = new ArrayList<>(a1.size() + b1.size());
                    merged.addAll(a1);
                    merged.addAll(b1);
                    return merged;
                }))
        );
    }

    public static <A, B> Either<A, B> ofBoolean(boolean value,
                                                Supplier<? extends A> left,
                                                Supplier<? extends B> right) {
        // Only the supplier for the chosen side is invoked.
        return value ? Either.right(right.get()) : Either.left(left.get());
    }

    public static <A, B> Either<A, B> ofNullable(B value, Supplier<? extends A> left) {
        // A null value yields a left from the supplier, so this path never builds a right holding
        // null.
        return value == null ? left(left.get()) : right(value);
    }

    public static <A, B> Either<A, B> ofOptional(Optional<B> optional, Supplier<A> leftSupplier) {
        return OptionalUtils.fold(optional, Either::right, () -> Either.<A, B>left(leftSupplier.get()));
    }

    public static <A, B> Either<A, B> right(B value) {
        return new Either<>(Type.RIGHT, value);
    }

    public static <A> Either<A, Void> rightUnit() {
        return new Either<>(Type.RIGHT, null);
    }

    public Optional<A> asLeft() {
        // Optional.of throws NullPointerException when the held value is null, as for an instance
        // made by leftUnit.
        return type == Type.LEFT ? Optional.of(getLeft()) : Optional.empty();
    }

    public Optional<B> asRight() {
        return type == Type.RIGHT ? Optional.of(getRight()) : Optional.empty();
    }

    public <A1> Either<A1, B> flatMapLeft(Function<A, Either<A1, B>> mapFunction) {
        if (type == Type.LEFT) {
            return mapFunction.apply(getLeft());
        }
        // A new instance is built because the result's left type A1 differs from this one's; the
        // right value passes through unchanged.
        return right(getRight());
    }

    public <B1> Either<A, B1> flatMapRight(Function<B, Either<A, B1>> mapFunction) {
        if (type == Type.RIGHT) {
            return mapFunction.apply(getRight());
        }
        return left(getLeft());
    }

    public <U> U fold(Function<A, ? extends U> mapFunctionLeft,
                      Function<B, ? extends U> mapFunctionRight) {
        if (type == Type.LEFT) {
            return mapFunctionLeft.apply(getLeft());
        }
        return mapFunctionRight.apply(getRight());
    }

    /**
     * There is no side check here: on a right instance this returns the right value under type A,
     * and since the cast is erased, any type mismatch only surfaces where the caller uses the
     * value.
     */
    public A getLeft() {
        return (A) value;
    }

    public A getLeftOr(Function<B, A> elseFunction) {
        return fold(a -> a, elseFunction);
    }

    /**
     * Checks the tag first, unlike getLeft, so the wrong side fails here with
     * IllegalStateException instead of handing back a mistyped value.
     */
    public A getLeftOrThrow() throws IllegalStateException {
        if (!isLeft()) {
            throw new IllegalStateException("Either is not left");
        }
        return getLeft();
    }

    public B getRight() {
        return (B) value;
    }

    /**
     * The caller evaluates elseValue even when this is right; the function overload below computes
     * the fallback only in the left case.
     */
    public B getRightOr(B elseValue) {
        return fold(a -> elseValue, b -> b);
    }

    public B getRightOr(Function<A, B> elseFunction) {
        return fold(elseFunction, b -> b);
    }

    public B getRightOrThrow() throws IllegalStateException {
        if (!isRight()) {
            throw new IllegalStateException("Either is not right");
        }
        return getRight();
    }

    public void ifLeft(Consumer<? super A> action) {
        if (type == Type.LEFT) {
            action.accept(getLeft());
        }
    }

    public void ifRight(Consumer<? super B> action) {
        if (type == Type.RIGHT) {
            action.accept(getRight());
        }
    }

    public boolean isLeft() {
        return type == Type.LEFT;
    }

    public boolean isRight() {
        return type == Type.RIGHT;
    }

    /**
     * Exactly one of the two functions runs, chosen by the tag, and its result lands on the same
     * side.
     */
    public <A1, B1> Either<A1, B1> mapBoth(Function<A, A1> mapLeft, Function<B, B1> mapRight) {
        if (type == Type.LEFT) {
            return left(mapLeft.apply(getLeft()));
        }
        return right(mapRight.apply(getRight()));
    }

    public <A1> Either<A1, B> mapLeft(Function<A, A1> mapFunction) {
        if (type == Type.LEFT) {
            return left(mapFunction.apply(getLeft()));
        }
        return right(getRight());
    }

    public <B1> Either<A, B1> mapRight(Function<B, B1> mapFunction) {
        if (type == Type.RIGHT) {
            return right(mapFunction.apply(getRight()));
        }
        return left(getLeft());
    }

    /**
     * Side-effect counterpart of fold: exactly one consumer runs.
     */
    public void voidFold(Consumer<? super A> leftConsumer,
                         Consumer<? super B> rightConsumer) {
        if (type == Type.LEFT) {
            leftConsumer.accept(getLeft());
        } else {
            rightConsumer.accept(getRight());
        }
    }
}
