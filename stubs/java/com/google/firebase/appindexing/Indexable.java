// Stand-in for firebase-appindexing's Indexable (not served): a described URL for the on-device
// index, which this stand-in does not keep.
package com.google.firebase.appindexing;

public interface Indexable {

    class Builder {

        public Builder setName(String name) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setUrl(String url) {
            return this;
        }

        public Indexable build() {
            return new Indexable() {
            };
        }
    }
}
