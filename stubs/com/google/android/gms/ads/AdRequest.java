// Stand-in for the ad SDK's request, which is not served here: it carries only the
// child-directed tag that KidsPaint sets.
package com.google.android.gms.ads;

public class AdRequest {

	public final boolean childDirected;

	AdRequest(boolean childDirected) {
		this.childDirected = childDirected;
	}

	public static class Builder {
		boolean childDirected;

		public Builder tagForChildDirectedTreatment(boolean childDirected) {
			this.childDirected = childDirected;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(childDirected);
		}
	}
}
