package elletra.taxidriver.network;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationService extends Service {

    // ==== part 1: the service and the live link (socket) ====

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ==== end of part 1 ====

    // ==== part 2: GPS and the taxi meter ====

    // ==== end of part 2 ====
}
