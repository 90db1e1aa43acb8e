/*
 * Handles the response of the request queued in MainActivity.onCreate. A non-empty string is
 * written as the ip field of users/<id>, where id is r.q of FirebaseAuth's f, and a lastActivity
 * value from n_2.e().q is set in ips/<response>/users/<id>. Nothing is written when the response
 * is empty or f is null.
 */
package com.zalnotor.dfstudio;

import c.b.c.q;
import c.c.d.n_2;
import c.c.d.q.g0.j0;
import c.c.d.y.j_2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;

import m.d;

public final class NetworkIpListener<T> implements q.b {
    public static final NetworkIpListener INSTANCE = new NetworkIpListener<>();

    @Override
    public void a(Object response) {
        String ipAddress = (String) response;

        // An empty string is treated like null, so no write is made.
        if ((ipAddress != null ? ipAddress.length() == 0 : false) != false) {
            ipAddress = null;
        }

        if (ipAddress != null) {
            final String address = ipAddress;
            final FirebaseFirestore db = FirebaseFirestore.b();

            final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            final c.c.d.q.q user = firebaseAuth.f;
            if (user != null) {
                try {

                    db.a("users").p(((j0) user).r.q).h("ip", address);

                    j_2 ipDocumentReference = db.a("ips").p(address).c("users").p(((j0) user).r.q);

                    d[] pairs = new d[]{new d<>("lastActivity", (Long) n_2.e().q)};
                    HashMap userHashMap = new HashMap<>(c.c.d.g0.l0.d.e0(1));
                    for (d pair : pairs) {
                        userHashMap.put(pair.q, pair.r);
                    }
                    ipDocumentReference.g(userHashMap);

                } catch ( Exception error) {
                    // failures are ignored
                }
            }
        }
    }
}
