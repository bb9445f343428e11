// Stand-in de androidx.core (Person), que os registros daqui não servem: só os membros que o app
// chama, repassados a android.app.Person.
package androidx.core.app;

public final class Person {
    final android.app.Person pessoa;

    private Person(android.app.Person pessoa) { this.pessoa = pessoa; }

    public static class Builder {
        /**
         * android.app.Person needs API 28, unlike androidx Person.
         */
        private final android.app.Person.Builder b = new android.app.Person.Builder();

        public Builder setName(CharSequence nome) { b.setName(nome); return this; }
        public Builder setKey(String chave) { b.setKey(chave); return this; }
        public Person build() { return new Person(b.build()); }
    }
}
