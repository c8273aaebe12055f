/*
 * Builds control tasks identified only by a label, through a self-typed builder whose build
 * returns a RootTask.
 */
package com.amazon.adrive.client.task;

public class RootTask extends ControlTask {
	public static Builder<?> builder(String label) {
		return new RootTask.DefaultBuilder(label);
	}

	private static class DefaultBuilder extends Builder<DefaultBuilder> {
		@Override
		protected DefaultBuilder self() {
			return this;
		}

		public DefaultBuilder(String label) {
			super(label);
		}
	}

	/**
	 * Through T, a subclassed builder keeps chained calls typed to its own builder.
	 */
	public static abstract class Builder<T extends Builder<T>> extends ControlTask.Builder<T> {
		public Builder(String label) {
			super(label);
		}

		@Override
		public RootTask build() {
			return new RootTask(this);
		}
	}

	public RootTask(RootTask.Builder<?> builder) {
		super(builder);
	}
}
