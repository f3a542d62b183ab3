package valneria.view;

/** Marker interface with no members */
public abstract interface Marker
{
}
