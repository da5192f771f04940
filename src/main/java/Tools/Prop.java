/*
 * Holds a value and runs every registered Runnable after each set, even when the new value equals
 * the old one. Listeners receive no argument and read the new value through get.
 */
package Tools;

import java.util.ArrayList;

/**
 * Наблюдаемое значение: при каждой установке вызываются все слушатели.
 */
public class Prop<T> {

	private T value;
	private ArrayList<Runnable> listeners = new ArrayList<Runnable>();

	public Prop(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
		for (Runnable listener : listeners) {
			listener.run();
		}
	}

	public void addOnSetListener(Runnable listener) {
		listeners.add(listener);
	}
}
