/*
 * Holds an ordered list of GPIO records (purpose, pin number, mode) and converts it to and from a
 * binary PDT stream while mirroring each field into an XML tree through BinReader and BinWriter.
 * The reading constructor and appendGpioEntryXML both pick the byte order of an entry from the PDT
 * format version held by DataStore. The same version must therefore be in force when reading and
 * writing for a file to round-trip unchanged. writeToPdt emits an info header whose length field
 * is bracketed by a size counter, then a two-byte count, then one four-byte entry per GPIO. The
 * other constructors build the list from one record, adopt a given list, or copy another payload
 * deeply.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import galveRen.validation.Validator;

/**
 * Generic GPIO payload representation
 */
public class GpioPayload implements Payload {

    public static final int GPIO_PURPOSE_FIELD_SIZE = 1; // in bytes
    public static final int GPIO_ID_FIELD_SIZE = 1; // in bytes
    public static final int GPIO_MODE_FIELD_SIZE = 1; // in bytes

    /**
     * 2^8 - 1 = 255 is the largest value a one-byte field can hold; the mode limit below uses the
     * same value.
     */
    public static final int GPIO_PURPOSE_FIELD_MAX_VALUE = (int) Math.pow(2, 8) - 1;
    public static final int GPIO_ID_FIELD_MAX_VALUE = 18;
    public static final int GPIO_MODE_FIELD_MAX_VALUE = (int) Math.pow(2, 8) - 1;

    /**
     * Written as the one-byte InfoId at the start of the block produced by writeToPdt.
     */
    public static final int INFO_ID = 1; // 8bit ID that identifies GPIO data
    /**
     * Matches the two-byte NumGPIO field that both the reader and the writer use.
     */
    public static final int NUM_OF_GPIO_FIELD_SIZE = 2; // in bytes

    /**
     * Internal class that represents a single GPIO
     */
    public class Gpio {
        /**
         * Gpio is an inner, non-static class, so every instance belongs to an enclosing
         * GpioPayload; the outer class sets these fields directly because there are no setters.
         */
        private int _purpose;
        private int _pinNumber;
        private int _modeGPIO;

        public int getPurpose() {
            return _purpose;
        }

        public int getPinNumber() {
            return _pinNumber;
        }

        public int getModeGPIO() {
            return _modeGPIO;
        }

        /**
         * Compares all three fields, which is what lets the list comparison in GpioPayload.equals
         * work element by element.
         */
        @Override
        public boolean equals(Object other) {
            if (other == null)
                return false;
            else if (other instanceof Gpio) {
                Gpio gpio = (Gpio) other;
                return _purpose == gpio._purpose && _pinNumber == gpio._pinNumber && _modeGPIO == gpio._modeGPIO;
            } else {
                return false;
            }
        }
    }

    /**
     * List order is significant: the element at index k is written as the field named "GPIO" + (k
     * + 1).
     */
    ArrayList<Gpio> _gpios = new ArrayList<>();

    /**
     * Create object according to the values read from PDT file.
     *
     * @param in
     *            Binary stream handler
     * @param xmlNode
     *            Relevant node in the XML representation of PDT file
     * @throws Exception
     */
    public GpioPayload(BinReader in, Node xmlNode) throws Exception {
        // The count is an unsigned two-byte value; a count of zero skips the loop and leaves the
        // list empty.
        Common.Field numOfGPIOs = in.readNewField("NumGPIO", 2, false, xmlNode);
        for (int gpioNum = 1; gpioNum <= numOfGPIOs.value; gpioNum++) {
            Element currentGPIO = in.readNewField("GPIO" + gpioNum, xmlNode).xmlElement;

            // Initialize fields
            int purpose = -1;
            // These -1 values never survive, because every branch of the switch below assigns all
            // three.
            int pinNum = -1;
            int mode = -1;

            // The position of the reserved byte depends on the PDT format version
            switch (DataStore.getInstance().getPdtFormatVersion()) {
            // Versions 0 and 1 put the reserved byte second, version 2 puts it last, and every
            // other version puts it first; for example, under version 3 the bytes are Reserved,
            // Purpose, PinNumber, ModeGPIO.
            case 0:
            // Fall through
            case 1:
                purpose = in.readNewField("Purpose", 1, false, currentGPIO).value;
                // Read only to advance the stream and record the field in the XML; its value is
                // discarded.
                in.readNewField("Reserved", 1, false, currentGPIO);
                pinNum = in.readNewField("PinNumber", 1, false, currentGPIO).value;
                mode = in.readNewField("ModeGPIO", 1, false, currentGPIO).value;
                break;
            case 2:
                purpose = in.readNewField("Purpose", 1, false, currentGPIO).value;
                pinNum = in.readNewField("PinNumber", 1, false, currentGPIO).value;
                mode = in.readNewField("ModeGPIO", 1, false, currentGPIO).value;
                in.readNewField("Reserved", 1, false, currentGPIO);
                break;
            default:
                in.readNewField("Reserved", 1, false, currentGPIO);
                purpose = in.readNewField("Purpose", 1, false, currentGPIO).value;
                pinNum = in.readNewField("PinNumber", 1, false, currentGPIO).value;
                mode = in.readNewField("ModeGPIO", 1, false, currentGPIO).value;
            }

            Gpio gpio = new Gpio();
            gpio._purpose = purpose;
            gpio._pinNumber = pinNum;
            gpio._modeGPIO = mode;
            _gpios.add(gpio);
        }

    }

    /**
     * Initialize class with one GPIO.
     *
     * @param purpose
     * @param pinNumber
     * @param modeGPIO
     */
    public GpioPayload(int purpose, int pinNumber, int modeGPIO) {
        Gpio gpio = new Gpio();
        gpio._purpose = purpose;
        gpio._pinNumber = pinNumber;
        gpio._modeGPIO = modeGPIO;
        _gpios.add(gpio);
    }

    /**
     * Simple constructor
     *
     * @param gpios
     */
    public GpioPayload(ArrayList<Gpio> gpios) {
        // Adopts the caller's list without copying it, so later changes to that list also show up
        // here.
        _gpios = gpios;
    }

    /**
     * Creates fresh Gpio objects, so edits to the copy never reach the original's entries.
     */
    public GpioPayload(GpioPayload other) {
        // Deeply copy all the relevant fields
        for (Gpio gpio : other._gpios) {
            Gpio ourGpio = new Gpio();
            ourGpio._purpose = gpio._purpose;
            ourGpio._pinNumber = gpio._pinNumber;
            ourGpio._modeGPIO = gpio._modeGPIO;
            _gpios.add(ourGpio);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        else if (other instanceof GpioPayload) {
            GpioPayload payload = (GpioPayload) other;
            // ArrayList.equals is order-sensitive, so two payloads holding the same GPIOs in a
            // different order are unequal.
            return (_gpios == null && payload._gpios == null) || (_gpios != null && _gpios.equals(payload._gpios));
        } else {
            return false;
        }
    }

    @Override
    public GpioPayload clone() {
        // Goes through the copy constructor, so the clone is deep.
        return new GpioPayload(this);
    }

    @Override
    public void writeToPdt(BinWriter out, Element xmlParent) throws Exception {
        out.addComment("GPIO Information", xmlParent);
        out.writeNewField("InfoId", 1, INFO_ID, xmlParent);
        out.writeNewField("Reserved", 1, 0, xmlParent);
        // Written as a placeholder of 0; the add and remove size-counter calls bracket the body
        // this field measures, so they must stay around everything that belongs to the block.
        Common.Field dataLength = out.writeNewField("DataLength", 2, 0, xmlParent);
        out.addSizeCounter(dataLength);

        // The count is written before the entries, matching the order in which the reading
        // constructor consumes them.
        out.writeNewField("NumGPIO", 2, _gpios.size(), xmlParent);
        int gpioIndex = 1;
        for (Gpio gpio : _gpios) {
            Common.Field currentGpioField = out.writeNewField("GPIO" + gpioIndex, xmlParent);
            appendGpioEntryXML(out, currentGpioField.xmlElement, gpio);
            gpioIndex++;
        }

        out.removeSizeCounter(dataLength);
    }

    /**
     * A method for adding a XML entry for a single GPIO.
     * Note: the position of the reserved byte depends on the
     * PDT format version.
     *
     * @param out
     * @param gpioElement
     * @param gpio
     * @throws Exception
     */
    private void appendGpioEntryXML(BinWriter out, Element gpioElement, Gpio gpio) throws Exception {
        // This must stay in step with the switch in the reading constructor, or files written here
        // will not parse back the same.
        switch (DataStore.getInstance().getPdtFormatVersion()) {
        case 0:
        // Fall through
        case 1:
            out.writeNewField("Purpose", 1, gpio._purpose, gpioElement);
            out.writeNewField("Reserved", 1, 0, gpioElement);
            out.writeNewField("PinNumber", 1, gpio._pinNumber, gpioElement);
            out.writeNewField("ModeGPIO", 1, gpio._modeGPIO, gpioElement);
            break;
        case 2:
            out.writeNewField("Purpose", 1, gpio._purpose, gpioElement);
            out.writeNewField("PinNumber", 1, gpio._pinNumber, gpioElement);
            out.writeNewField("ModeGPIO", 1, gpio._modeGPIO, gpioElement);
            out.writeNewField("Reserved", 1, 0, gpioElement);
            break;
        default:
            out.writeNewField("Reserved", 1, 0, gpioElement);
            out.writeNewField("Purpose", 1, gpio._purpose, gpioElement);
            out.writeNewField("PinNumber", 1, gpio._pinNumber, gpioElement);
            out.writeNewField("ModeGPIO", 1, gpio._modeGPIO, gpioElement);
        }
    }

    /**
     * Returns only the number of GPIOs as text, not their contents.
     */
    public String getGPIOsString() {
        return String.valueOf(_gpios.size());
    }

    /**
     * Returns the live list, so callers' changes alter this payload directly.
     */
    public ArrayList<Gpio> getGpios() {
        return _gpios;
    }

    public void clearGpios() {
        _gpios.clear();
    }

    public void addGpio(int purpose, int pinNumber, int modeGpio) {
        Gpio gpio = new Gpio();
        gpio._purpose = purpose;
        gpio._pinNumber = pinNumber;
        gpio._modeGPIO = modeGpio;
        _gpios.add(gpio);
    }

    /**
     * No checks are performed; every GPIO passes validation.
     */
    @Override
    public void checkValidity(Validator validator, Sensor sensor) {
        // TODO: verify GPIO is always on the same sensor ?
    }

}
