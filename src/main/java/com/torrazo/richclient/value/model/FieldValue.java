/*
 * Holds one field's value together with a separate null mark, so a value can be flagged null while
 * its slot still holds an object. Equality and hashing honour the mark, and copy returns a shallow
 * clone.
 */
package com.torrazo.richclient.value.model;

import com.torrazo.util.HashCodeBuilder;

import java.util.Objects;

public class FieldValue implements Cloneable {

    private Object value;
    private boolean isNull;
    
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isNull() {
        return isNull;
    }

    public void setNull(boolean isNull) {
        this.isNull = isNull;
    }

    @Override
    public String toString() {
        return String.format("{{FieldValue: {%s}}}", !isNull() && getValue() != null ? getValue() : "{NULL}");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof FieldValue) {
            FieldValue other = (FieldValue) obj;
            // Two null-marked values are equal whatever objects their slots hold.
            if (isNull()) {
                return other.isNull();
            }

            // A value not marked null may hold null; two such null values are equal.
            return Objects.equals(getValue(), other.getValue());
        }

        return false;
    }
   
    
    @Override
    public int hashCode()
    {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        // Null-marked and empty values all hash to 0, which keeps null-marked pairs that are equal
        // on the same hash.
        hashCodeBuilder.append(!isNull() && getValue() != null ? getValue().hashCode() : 0);
        return hashCodeBuilder.build();
    }

    public FieldValue copy()
    {
        try
        {
            // Object.clone copies both fields, so the copy shares the held value object.
            return (FieldValue) this.clone();
        }
        catch (Throwable thrown)
        {
            throw sneakyRethrow(thrown);
        }
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T
    {
        // After erasure the cast does no check, so a checked exception passes out undeclared. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
