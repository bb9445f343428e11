// Stand-in de androidx.core (NotificationCompat), que os registros daqui não servem: só os membros
// que o app chama, repassados a android.app.Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {
    public static final int PRIORITY_MIN = Notification.PRIORITY_MIN;
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    public static final String CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE;
    public static final int DEFAULT_ALL = Notification.DEFAULT_ALL;

    private NotificationCompat() {}

    public static class Builder {
        private final Notification.Builder b;

        /**
         * Notification.Builder(Context, String) exists only from API 26, while androidx's builder
         * also works below that and ignores the channel there.
         */
        public Builder(Context ctx, String canal) { b = new Notification.Builder(ctx, canal); }

        public Builder setSmallIcon(int icone) { b.setSmallIcon(icone); return this; }
        public Builder setColor(int cor) { b.setColor(cor); return this; }
        public Builder setContentTitle(CharSequence titulo) { b.setContentTitle(titulo); return this; }
        public Builder setContentText(CharSequence texto) { b.setContentText(texto); return this; }
        public Builder setPriority(int prioridade) { b.setPriority(prioridade); return this; }
        public Builder setOngoing(boolean fixa) { b.setOngoing(fixa); return this; }
        public Builder setShowWhen(boolean mostra) { b.setShowWhen(mostra); return this; }
        public Builder setContentIntent(PendingIntent pi) { b.setContentIntent(pi); return this; }
        /**
         * A null style throws NullPointerException here, unlike androidx, whose setStyle accepts
         * null.
         */
        public Builder setStyle(MessagingStyle estilo) { b.setStyle(estilo.estilo); return this; }
        public Builder setCategory(String categoria) { b.setCategory(categoria); return this; }
        public Builder setDefaults(int padroes) { b.setDefaults(padroes); return this; }
        public Builder setAutoCancel(boolean some) { b.setAutoCancel(some); return this; }
        public Builder setOnlyAlertOnce(boolean umaVez) { b.setOnlyAlertOnce(umaVez); return this; }
        public Builder setGroup(String grupo) { b.setGroup(grupo); return this; }
        public Notification build() { return b.build(); }
    }

    public static class MessagingStyle {
        final Notification.MessagingStyle estilo;

        public MessagingStyle(Person eu) { estilo = new Notification.MessagingStyle(eu.pessoa); }

        public MessagingStyle setConversationTitle(CharSequence titulo) {
            estilo.setConversationTitle(titulo);
            return this;
        }

        public MessagingStyle setGroupConversation(boolean grupo) {
            estilo.setGroupConversation(grupo);
            return this;
        }

        public MessagingStyle addMessage(CharSequence texto, long quando, Person quem) {
            estilo.addMessage(texto, quando, quem.pessoa);
            return this;
        }
    }
}
