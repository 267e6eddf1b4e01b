// Stand-in for io.realm.RealmConfiguration (see Realm): only the file name matters here.
package io.realm;

public class RealmConfiguration {
    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String name) { this.name = name; return this; }

        public Builder addModule(Object module) { return this; }

        /**
         * Ignores the version in this stub, unlike Realm, which records it for migrations.
         */
        public Builder schemaVersion(long version) { return this; }

        public Builder deleteRealmIfMigrationNeeded() { return this; }

        public RealmConfiguration build() { return new RealmConfiguration(name); }
    }
}
