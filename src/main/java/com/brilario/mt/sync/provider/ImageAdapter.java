package com.brilario.mt.sync.provider;

import com.brilario.android.persistence.MappingOptions;
import com.brilario.android.persistence.Session;
import com.brilario.core.xsync.core.XSyncException;
import com.brilario.core.xsync.core.XSyncItem;
import com.brilario.mt.MT;
import com.brilario.mt.entity.Image;

public class ImageAdapter extends DefaultTypeAdapter {

    public ImageAdapter(Session session) {
        super(session);
    }

    @Override
    public void update(XSyncItem item) throws XSyncException {
        final Image image = MT.pm().find(Image.class, ((Image)item.content()).getImageId(), new MappingOptions(false, false));
        if(image == null || image.getMd5().equals(((Image)item.content()).getMd5())){
            ((Image)item.content()).setContent(null);
        }
        MT.pm().persist(item.content());
    }

}
