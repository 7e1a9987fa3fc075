/*
 * Represents a board description table of type 1 whose only content is an optional bus payload.
 * Reading parses the BusInfo block, and writing emits the type byte and a two-byte length
 * bracketed by a size counter, followed by the bus data when it is present.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import java.util.Objects;

import org.w3c.dom.Element;

/**
 * An object that represents the HECI configuration table
 * in PDT file.
 *
 */
public class HeciConfigurationTable extends BoardDescriptionTable {

    public static final int BDT_TYPE = 1;
    /**
     * A null value means no bus; writeToPdt then writes only the type and length.
     */
    private BusPayload _bus = null;

    /**
     * Initialize an empty object
     */
    public HeciConfigurationTable() {
        setType(BDT_TYPE);
    }

    public HeciConfigurationTable(BinReader in, Element xmlNode) throws Exception {
        setType(BDT_TYPE);
        // The bus is parsed under a new BusInfo element, but writeToPdt passes xmlNode itself to
        // writeBusData.
        _bus = BusPayload.newBusPayload(in, in.readNewField("BusInfo", xmlNode).xmlElement);
        // TODO: We don't have parsing for GPIO data
    }

    @Override
    public void writeToPdt(BinWriter out, Element xmlNode) throws Exception {
        out.writeNewField("Type", 1, getType(), xmlNode);
        // The length starts at 0, and the size counter around the bus data covers the bytes it
        // measures.
        Common.Field dataLengthField = out.writeNewField("Length", 2, 0, xmlNode);
        out.addSizeCounter(dataLengthField);
        if (_bus != null) {
            _bus.writeBusData(out, xmlNode);
        }
        // TODO: write GPIO data
        out.removeSizeCounter(dataLengthField);
    }

    public BusPayload getBus() {
        return _bus;
    }

    public void setBus(BusPayload bus) {
        _bus = bus;
    }

    @Override
    public HeciConfigurationTable clone() {
        HeciConfigurationTable copy = (HeciConfigurationTable) super.clone();
        copy._bus = (_bus == null) ? null : _bus.clone();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HeciConfigurationTable && Objects.equals(_bus, ((HeciConfigurationTable) other)._bus);
    }

    @Override
    public int hashCode() {
        // BusPayload has equals but no hashCode, so hash the fields its equals compares.
        return (_bus == null) ? 0 : Objects.hash(_bus.getBusType(), _bus.getBusIndex(), _bus.getBusAddress(), _bus.getBusSpeed());
    }

}
