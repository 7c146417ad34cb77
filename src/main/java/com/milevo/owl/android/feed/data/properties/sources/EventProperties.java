/*
 * Holds one event's kind and five sequence-number strings in a public _event object that callers
 * fill through its setters. retrieve hands that same live object to the callback at once, and
 * reset clears all six fields to null, so a caller sets fields, retrieves, then resets before the
 * next event.
 */
package com.milevo.owl.android.feed.data.properties.sources;

import android.content.Context;
import android.support.annotation.NonNull;

import com.milevo.owl.android.feed.data.properties.BaseProperties;
import com.milevo.owl.android.feed.data.properties.Retriever;

public class EventProperties extends BaseProperties {

    /**
     * Public and reused for the life of this object; setters mutate it directly, and retrieve
     * passes this instance rather than a copy.
     */
    public _event event = new _event();

    public EventProperties(@NonNull Context context) {
        super(context);
    }

    @Override
    public void reset() {
        event.reset();
    }

    @Override
    public void checkUnGrantedPermission() {

    }

    public class _event {
        private String kind;
        private String login_seq_num;
        private String trans_seq_num;
        private String order_seq_num;
        private String milg_seq_num;
        private String sndm_seq_num;

        public void setKind(String kind) {
            this.kind = kind;
        }

        public void setLogin_seq_num(String login_seq_num) {
            this.login_seq_num = login_seq_num;
        }

        public void setOrder_seq_num(String order_seq_num) {
            this.order_seq_num = order_seq_num;
        }

        public void setMilg_seq_num(String milg_seq_num) {
            this.milg_seq_num = milg_seq_num;
        }

        public void setSndm_seq_num(String sndm_seq_num) {
            this.sndm_seq_num = sndm_seq_num;
        }

        public void setTrans_seq_num(String trans_seq_num) {
            this.trans_seq_num = trans_seq_num;
        }

        public void reset()
        {
            this.kind = null;
            this.login_seq_num = null;
            this.order_seq_num = null;
            this.milg_seq_num = null;
            this.sndm_seq_num = null;
            this.trans_seq_num = null;
        }

    }

    @Override
    public void retrieve(Retriever.PropertyCallback callback) {
        // The callback runs at once, inside retrieve, with whatever fields were set since the last
        // reset; fields never set are null.
        callback.onComplete(event);
    }
}
