/*
 * Wraps one object as a Transferable that offers a single JVM-local flavor, built from the
 * object's runtime class, so a drop side can only retrieve it through that exact flavor.
 */
package com.calravia.gui.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class LocalTransferable implements Transferable
{
    private final Object data;
    private final DataFlavor data_flavor;

    public LocalTransferable(Object data)
    {
        this.data = data;
        // The runtime class is used, so a subclass instance advertises the subclass, and a null
        // data argument throws NullPointerException here.
        data_flavor = DataTransfer.getLocalDataFlavor(data.getClass());
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
    {
        // match compares MIME type and representation class, and any other flavor raises
        // UnsupportedFlavorException.
        if (data_flavor.match(flavor)) {
            return data;
        }
        else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        return new DataFlavor[] { data_flavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return data_flavor.match(flavor);
    }

}
