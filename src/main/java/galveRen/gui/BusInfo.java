/*
 * Builds and manages an SWT group of bus-settings controls (type, instance, address, speed, and
 * UART/SPI check boxes) and converts between those controls and a BusPayload. drawBusInfo must run
 * before any other method that touches controls. It creates the widgets, remembers shell, parent,
 * position and size so clear() can dispose and redraw them, and calls init() to fill the type
 * list. fillData pushes a payload, plus an optional sensor's allowed types and addresses, into the
 * controls, and busPayloadFromFields reads them back into a new or reused payload. Choosing a bus
 * type triggers setBusAvailability, which enables controls and refills speeds from
 * InformationStore.
 */
package galveRen.gui;

import DataManager.Enums;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import galveRen.BusPayload;
import galveRen.BusPayloadI2c;
import galveRen.BusPayloadSpi;
import galveRen.BusPayloadUart;
import galveRen.DataStore;
import galveRen.InformationStore;
import galveRen.Sensor;

import resources.CustomSpinner;

public class BusInfo
{

    /**
     * Placeholder first entry of the type combo. Index 0 always means no bus: busPayloadFromFields
     * returns null for it, and setBusAvailability disables address, speed and instance for it.
     */
    private static final String NO_BUS_INFO_TEXT="N/A";
    public static final int DEFAULT_WIDTH = 326;
    public static final int DEFAULT_HEIGHT = 153;
    /**
     * Receives the modified flag from setModified; copyBusInfo replaces it with the other
     * instance's reference.
     */
    GuiUtils.WindowProperties _parentProperties=null;
    private Group busInfoGroup;
    private Combo busTypeCombo;
    private CustomSpinner busInstanceSpinner;
    private Text busAddress;
    private Label lblBusAddress;
    private Combo busAddressCombo;
    private Label lblBusInstance;
    private Label lblBusType;
    private Combo busSpeedCombo;
    private Label lblBusSpeed;
    private Label label0x;
    private Label lblhexFormat;
    private boolean _modified=false;
    private InformationStore infoStore = null;
    /**
     * When set, its possible bus types and addresses replace the generic lists in fillData, and
     * busPayloadFromFields reuses its payload if the bus type is unchanged.
     */
    private Sensor _sensor=null;
    private Shell _shell;
    private Button btnCbxRtsCts;
    private Button btnCbxPhase;

    private Button btnCbxPolarity;
    /**
     * This field and the three below hold the placement saved by drawBusInfo, so clear() can
     * rebuild the group in the same place and at the same size.
     */
    private Composite _parent;
    private Point _position;
    private int _sizeX;
    private int _sizeY;
    /**
     * Bus type names allowed by init(). Null means every name from InformationStore is listed.
     */
    private ArrayList<String> _possibleBusTypes=null;
    /**
     * Allowed speed values keyed by bus type name. If the map is null, or a type has no entry,
     * that type keeps every speed.
     */
    private HashMap<String,ArrayList<Integer>> _possibleSpeedsForBusType=null;
    /**
     * Type names for which setBusAvailability keeps the speed combo disabled. Only contains() is
     * used, so duplicates do no harm.
     */
    private ArrayList<String> _disableSpeedForTypes=new ArrayList<String>();
    /**
     * Type names for which setBusAvailability keeps the instance spinner and its label disabled.
     */
    private ArrayList<String> _disableInstanceForTypes=new ArrayList<String>();

    /**
     * Only fetches the shared store; any exception from getInstance propagates. No controls exist
     * until drawBusInfo is called.
     */
    public BusInfo(GuiUtils.WindowProperties parentProperties) throws Exception
    {
        infoStore = InformationStore.getInstance();
        _parentProperties = parentProperties;
    }

    /**
     * Both this instance and other must be drawn, because other's controls are read directly as
     * well.
     */
    public void copyBusInfo(BusInfo other)
    {
        //Cannot copy to non-existing controls
        if (busTypeCombo == null || busTypeCombo.isDisposed())
        {
            throw new UnsupportedOperationException("You must draw the bus info before coping data into it.");
        }
        busTypeCombo.setText(other.busTypeCombo.getText());
        // Each setText is followed by chooseComboItemByValue, the same pairing used in fillData
        // and the focus-lost listeners.
        GuiUtils.chooseComboItemByValue(busTypeCombo);
        busAddressCombo.setText(other.busAddressCombo.getText());
        GuiUtils.chooseComboItemByValue(busAddressCombo);
        busSpeedCombo.setText(other.busSpeedCombo.getText());
        GuiUtils.chooseComboItemByValue(busSpeedCombo);
        busAddress.setText(other.busAddress.getText());
        busInstanceSpinner.setSelection(other.busInstanceSpinner.getSelection());
        btnCbxRtsCts.setSelection(other.btnCbxRtsCts.getSelection());
        btnCbxPhase.setSelection(other.btnCbxPhase.getSelection());
        btnCbxPolarity.setSelection(other.btnCbxPolarity.getSelection());
        // The sensor and parent properties become shared references, so later modified
        // notifications go to the other instance's parent.
        _sensor = other._sensor;
        _parentProperties=other._parentProperties;
    }

    /**
     * Every modify listener calls this. SWT also fires modify events for programmatic text
     * changes, so fillData and copyBusInfo flag the parent as modified too.
     */
    public void setModified()
    {
    	_modified=true;
    	_parentProperties.setModified(true);
    }
    
    /**
     * Without a sensor, the type combo keeps the list from init() and the address goes into the
     * free-text field.
     */
    public void fillData(BusPayload payload)
    {
        fillData(payload, null);
    }

    /**
     * This method fills the bus information fields.
     *
     * @param payload The luid field to fill the bus information from.
     */
    public void fillData(BusPayload payload, Sensor sensor)
    {
    	int i=0;
    	_sensor=sensor;
    	ArrayList<Enums.BusTypes> types=null;
    	String[] addr=null;
        // A sensor supplies the lists that replace init's type names and swap the address text
        // field for the address combo.
        if(sensor!=null)
        {
        	types=sensor.getPossibleBusTypes();
        	addr=sensor.getPossibleBusAddresses();

        }
    	if(types!=null)
    	{
    		// The sensor's types replace the existing items. NO_BUS_INFO_TEXT is re-added first so
    		// that index 0 still means no bus. Items here are enum names, which
    		// busPayloadFromFields maps back with getValueByName.
    		busTypeCombo.removeAll();
    		busTypeCombo.add(NO_BUS_INFO_TEXT);
    		busTypeCombo.select(0);
	    	for(Enums.BusTypes type : types)
	    	{
	    		busTypeCombo.add(type.name());
		        // Selects the entry whose enum value equals the payload's bus type. With no match,
		        // the selection stays on the placeholder.
		        if (payload != null && payload.getBusType() == type.getValue())
		        {
		            busTypeCombo.select(busTypeCombo.getItemCount()-1);
		        }
	    	}
    	}

    	if(addr!=null)
    	{
    		// Both address controls share the same bounds, so only one is shown at a time.
    		busAddress.setVisible(false);
            busAddressCombo.setVisible(true);
            busAddressCombo.removeAll();
            for(i=0;i<addr.length;i++)
        	{
            	busAddressCombo.add(addr[i]);
        		// Exact string comparison, so the payload's hex address must be spelled exactly as
        		// in the sensor's list to be selected.
        		if (payload != null && payload.getHexBusAddress().equals( addr[i] ))
        		{
        			busAddressCombo.select(busAddressCombo.getItemCount()-1);
        		}
        	}

    	}


        if (payload != null)
        {
        	// Without sensor types the combo still holds init's names, so the name comes from
        	// InformationStore by type id.
        	if(types==null)//Unknown type
        	{	
        		busTypeCombo.setText(infoStore.getBusTypeName(payload.getBusType()));
        		GuiUtils.chooseComboItemByValue(busTypeCombo);
        	}
        	// This runs for every payload, before the address and speed are written.
        	busInstanceSpinner.setSelection(payload.getBusIndex());

	        	if(addr!=null)	
	        	{
	
	        		// The raw payload address is written into the editable combo only when no
	        		// listed address matched.
	        		if(busAddressCombo.getText().length()==0)
	        		{
	        			busAddressCombo.setText(String.valueOf(payload.getHexBusAddress()));
	        		}
	
	        	}
	        	else
	        	{
	        		// Used when the sensor gave no address list; the text is appended to the
	        		// field's current content.
	        		busAddress.append(String.valueOf(payload.getHexBusAddress()));    	
	        	}
	        
            // The speed name is looked up by bus type and raw speed value. Changing the type
            // earlier has already made setBusAvailability refill the speed combo with the names
            // for that type.
            busSpeedCombo.setText(infoStore.getBusSpeedName(payload.getBusType(), payload.getBusSpeed()));
            GuiUtils.chooseComboItemByValue(busSpeedCombo);

            // All three check boxes are set whatever the bus type; setBusAvailability decides
            // which are enabled.
            btnCbxRtsCts.setSelection(payload.isEnableRtsCts());
            btnCbxPhase.setSelection(payload.isPhase());
            btnCbxPolarity.setSelection(payload.isPolarity());

        }
    }

    /**
     * This method create new bus payload instance from the controls and
     * returns it.
     *
     * @return A new bus payload instance created from the current field
     * values.
     * @throws Exception If one of the fields holds an invalid value.
     */
    public BusPayload busPayloadFromFields() throws Exception
    {
        //Incorrect choice
        if (busTypeCombo.getSelectionIndex() < 0)
        {
            // Focus moves to the invalid field before the exception reaches the caller.
            busTypeCombo.setFocus();
            throw new Exception("Invalid bus type. Please choose a value from the list.");
        }

        if (busTypeCombo.getSelectionIndex() == 0)
        {
            // The placeholder entry means no bus, so no payload is built.
            return null;
        }
        BusPayload payload = null;
        int busType=-1, busInstance=-1, busSpeed=-1;
    	String busAddressStr=null;
    	ArrayList<Enums.BusTypes> types=null;
    	String[] addr=null;

    	if(_sensor!=null)
        {
        	// A copy of the sensor's existing payload is the reuse candidate, so values not edited
        	// here survive and a refused field leaves the sensor's own payload unchanged.
        	payload=(_sensor.getBusPayload() != null) ? _sensor.getBusPayload().clone() : null;
			types=_sensor.getPossibleBusTypes();
        	addr=_sensor.getPossibleBusAddresses();
        }

        
        try
        {
			// Sensor-supplied lists hold enum names, while init's list holds InformationStore
			// names, so the id is resolved from whichever source filled the combo.
			if(types!=null)
			{
				busType = Enums.BusTypes.getValueByName(busTypeCombo.getText()).getValue();	
			}
			else
			{
				busType = infoStore.getBusTypeId(busTypeCombo.getText().trim());
			}
            busInstance = busInstanceSpinner.getSelection();

            // A disabled speed combo leaves busSpeed at -1 in the payload.
            if(busSpeedCombo.isEnabled())
            {
	            //Incorrect choice

	            if(busSpeedCombo.isEnabled())
	            {
		            if (busSpeedCombo.getSelectionIndex() < 0)
	            	{
	                busSpeedCombo.setFocus();
	                throw new Exception("Invalid bus speed value. Please choose a value from the list.");
	            	}
					// The speed name is turned back into its numeric value under the chosen bus
					// type id.
					busSpeed = infoStore.getBusSpeedValue(busType, busSpeedCombo.getText().trim());
	            }
	            else
	            {
	            	busSpeed = infoStore.getBusSpeedValue(busType, busSpeedCombo.getItem(0).trim());
	            }
        	}
            // The address comes from whichever control fillData made visible. When both are
            // disabled, "0" is used.
            if(busAddress.isEnabled() || busAddressCombo.isEnabled())
            {
	        	if(addr!=null)
	        	{
	        		busAddressStr=busAddressCombo.getText();
	        	}
	        	else
	        	{
	        		busAddressStr=busAddress.getText();
	        	}
            }
            else
            {
            	busAddressStr="0";
            }

            //Using a populated payload
            if (payload != null && payload.getBusType() == busType)
            {
                payload.setBusType(busType);
                payload.setBusIndex(busInstance);
                payload.setBusSpeed(busSpeed);
                
                // Type id 0 needs no extra setting. Id 1 adds RTS/CTS and id 2 adds phase and
                // polarity, matching the subclasses built below.
                switch (busType)
                {
                    case BusPayloadI2c.BUS_TYPE:
                        break;
                    case BusPayloadUart.BUS_TYPE:
                        ((BusPayloadUart) payload).setEnableRtsCts(btnCbxRtsCts.getSelection());
                        break;
                    case BusPayloadSpi.BUS_TYPE:
                        ((BusPayloadSpi) payload).setPhase(btnCbxPhase.getSelection());
                        ((BusPayloadSpi) payload).setPolarity(btnCbxPolarity.getSelection());
                        break;
                }
            }
            //Creating a new payload or overriding existing
            else
            {
                // Id 0 builds an I2C payload, 1 a UART payload and 2 an SPI payload, each from the
                // current control values.
                switch (busType)
                {
                    case BusPayloadI2c.BUS_TYPE:
                        payload = new BusPayloadI2c(busInstance, -1, busSpeed);
                        break;
                    case BusPayloadUart.BUS_TYPE:
                        payload = new BusPayloadUart(busInstance, busSpeed, btnCbxRtsCts.getSelection());
                        break;
                    case BusPayloadSpi.BUS_TYPE:
                        payload = new BusPayloadSpi(busInstance, -1, busSpeed, btnCbxPhase.getSelection(), btnCbxPolarity.getSelection());
                        break;
                }
            }
        }
        catch (NumberFormatException nfe)
        {
            // Number parse failures from the lookups above are replaced by a message meant for the
            // user.
            throw new Exception("One of the Bus details fields does not contain a valid number");
        }
        try
        {
            // The address is applied after the switch for both reused and new payloads.
            payload.setHexBusAddress(busAddressStr);
        }
        catch (Exception e)
        {
            // If setHexBusAddress rejects the string, the address field gets focus and the
            // original exception is rethrown.
            busAddress.setFocus();
            throw e;
        }
            

            return payload;
    }

    /**
     * Appends the allowed names after the placeholder without clearing first. drawBusInfo calls it
     * once on freshly created controls.
     */
    public void init()
    {
        ArrayList<String> types = infoStore.getAllBusTypeNames();
        //Dummy choice
        busTypeCombo.add(NO_BUS_INFO_TEXT);
        busTypeCombo.select(0);


        for (String type : types)
        {
            if (_possibleBusTypes == null || _possibleBusTypes.contains(type))
            {
                busTypeCombo.add(type);
            }
        }
    }

    /**
     * Runs on every type change. It derives enabled states from InformationStore per type name,
     * narrows them with the disable lists, then refills the speed combo.
     */
    public void setBusAvailability()
    {
        boolean addrEnable = infoStore.isAddressEnabledForBusType(busTypeCombo.getText());
        boolean instanceEnable = !_disableInstanceForTypes.contains(busTypeCombo.getText());
        boolean speedEnable = infoStore.isSpeedEnabledForBusType(busTypeCombo.getText()) & !_disableSpeedForTypes.contains(busTypeCombo.getText());
        boolean rtsCtsEnable = infoStore.isRtsCtsEnabledForBusType(busTypeCombo.getText());
        boolean phaseEnable = infoStore.isPhaseEnabledForBusType(busTypeCombo.getText());
        boolean polarityEnable = infoStore.isPolarityEnabledForBusType(busTypeCombo.getText());

        //Regardless, if no data is passed, can't change address, speed or instance
        if (busTypeCombo.getSelectionIndex() == 0)
        {
        	addrEnable = false;
            speedEnable = false;
            instanceEnable = false;
        }
        busInstanceSpinner.setEnabled(instanceEnable);
        lblBusInstance.setEnabled(instanceEnable);
        busAddress.setEnabled(addrEnable);
        busAddressCombo.setEnabled(addrEnable);
        lblBusAddress.setEnabled(addrEnable);
        label0x.setEnabled(addrEnable);
        lblhexFormat.setEnabled(addrEnable);
        busSpeedCombo.setEnabled(speedEnable);
        lblBusSpeed.setEnabled(speedEnable);

        // The speed list is rebuilt only while the speed combo is enabled; otherwise the old
        // entries remain.
        if (speedEnable)
        {
            //Populate bus speeds
            int id = infoStore.getBusTypeId(busTypeCombo.getText());
            
            ArrayList<String> speedList = infoStore.getAllBusSpeedNames(id);
            busSpeedCombo.removeAll();
            for (String speed : speedList)
            {
            	ArrayList<Integer> validSpeeds=null;
            	
            	if(_possibleSpeedsForBusType!=null)
            	{
            		validSpeeds = _possibleSpeedsForBusType.get(busTypeCombo.getText());
            	}
                // A speed name is kept when the type has no filter or its numeric value is in the
                // filter. For example, a filter of {100000} keeps only the name whose value is
                // 100000.
                if (validSpeeds == null || validSpeeds.contains(infoStore.getBusSpeedValue(id,speed)))
                {
                	busSpeedCombo.add(speed);
                }
            }
        }

        // The check boxes follow InformationStore alone, even when the placeholder is selected.
        btnCbxRtsCts.setEnabled(rtsCtsEnable);
        btnCbxPhase.setEnabled(phaseEnable);
        btnCbxPolarity.setEnabled(polarityEnable);
    }
    
    /**
     * Enabling a disabled group rebuilds it through clear(), which gives fresh enabled controls.
     * Enabling an enabled group only refreshes availability. Disabling rebuilds the group and then
     * disables it and every child.
     */
    public void setEnabled(boolean enable)
    {
        if(enable && !busInfoGroup.isEnabled())
        {
        	// clear() discards all values currently shown.
        	clear();
        }
        else if(enable)
        {
        	setBusAvailability();
        }
        else
        {
	        clear();
	    	busInfoGroup.setEnabled(enable);
	    	Control[] controls = busInfoGroup.getChildren();
	    	for(Control control : controls)
	    	{
	    		control.setEnabled(false);
	    	}
        }
    }

    /**
     * Applies defaults only when the combo holds exactly the placeholder plus one real type.
     */
    public void autofillBusFromMetadata(Sensor sensor)
    {
        if (sensor == null)
        {
            return;
        }
        if(busTypeCombo.getItemCount()==2)
        {
        	// Selects the single real type.
        	busTypeCombo.select(1);

        	if(DataStore.getInstance().isFdkRun()&& DataStore.getInstance().getFdkExecutionEnv()!=null)
        	{
        		// GALILEO_FULL and GALILEO_LITE preset instance 0 and SIMICS presets 1. Other
        		// environments leave the spinner unchanged.
        		switch(DataStore.getInstance().getFdkExecutionEnv())
        		{
	        			case GALILEO_FULL:					
	                	case GALILEO_LITE:
	                		busInstanceSpinner.setSelection(BusPayload.GALILEO_BUS_INSTANCE);
	                		break;
	        			case SIMICS:
	        				busInstanceSpinner.setSelection(BusPayload.SIMICS_BUS_INSTANCE);
	        			default:
	        				break;
        		}
        	}
            
        	// A single listed address is selected automatically.
        	if(busAddressCombo.getItemCount()==1)
        	{
            	busAddressCombo.select(0);
        	}
        }           
    }
    /**
     * Preset list of Bus Types supported by a certain sensor
     * 
     * @param list
     */
    public void filterBusTypes(ArrayList<String> list)
    {
    	// Copies the list. It takes effect the next time init() runs, which is inside drawBusInfo
    	// or clear().
    	_possibleBusTypes= new ArrayList<String> ();
    	_possibleBusTypes.addAll(list);
    }
    
    /**
     * Preset list of Bus speeds possible values supported by a certain sensor
     * 
     * @param map
     */
    public void setBusSpeedFilter(HashMap<String,ArrayList<Integer>> map)
    {
    	// Replaces any earlier filter with a fresh map holding new value lists. It applies from
    	// the next setBusAvailability call.
    	_possibleSpeedsForBusType= new HashMap<String,ArrayList<Integer>>();
    	for(String key : map.keySet())
    	{
    		ArrayList<Integer> values=new ArrayList<Integer>();
    		values.addAll(map.get(key));
    		_possibleSpeedsForBusType.put(key, values);
    	}
    	
    }
    
    public void setSensor(Sensor sensor) 
    {
		// Does not refill the controls; fillData does that.
		_sensor=sensor;
	}

    /**
     *     
     * This function draws the bus information on the shell with the default size.
     * 
     * @param shell The shell on which the bus information is drawn.
     */
    public void drawBusInfo(Shell shell, Composite parent, Point position)
    {
    	drawBusInfo(shell,parent,position,DEFAULT_WIDTH,DEFAULT_HEIGHT);
    }
 
    
    /**
     * Visibility applies to the current group only; clear() creates a new, visible one.
     */
    public void setVisible(boolean visible)
    {
    	busInfoGroup.setVisible(visible);
    }


    public boolean isVisible()
    {
    	return busInfoGroup.isVisible();
    }
    
    public void disableSpeedForType(String type)
    {
    	_disableSpeedForTypes.add(type);        
    }
    
    public void disableInstanceForType(String type)
    {
    	_disableInstanceForTypes.add(type);        
    }

    
    public Point getSize()
    {
    	return busInfoGroup.getSize();    
    }
    
    /**
     * clear() replaces the group, so a reference kept by the caller becomes stale after a rebuild.
     */
    public Group getControl()
    {
    	return busInfoGroup;
    }
    
    public CustomSpinner getBusInstanceControl()
    {
    	return busInstanceSpinner;    
    }
    
	/**
	 * Rebuilds with the saved geometry, resetting every value, the sensor's type and address lists
	 * and the address-field swap. _sensor and both filters are kept.
	 */
	public void clear() 
	{		
		busInfoGroup.dispose();
		drawBusInfo(_shell,_parent,_position, _sizeX, _sizeY);
	}  

	/**
	 * Saves the placement for clear(), creates every control with fixed pixel bounds inside the
	 * group, wires listeners to setModified, then fills the type list.
	 */
	public void drawBusInfo(Shell shell, final Composite parent, final Point position, int sizeX, int sizeY)
	{

    	_shell=shell;
		_parent=parent;
		_position=position;
		_sizeX=sizeX;
		_sizeY=sizeY;

		busInfoGroup = new Group(parent, SWT.NONE);

        busInfoGroup.setText("Bus Information");
        busInfoGroup.setBounds(position.x, position.y, sizeX, sizeY);

        busTypeCombo = new Combo(busInfoGroup, SWT.READ_ONLY);
        busTypeCombo.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
            	GuiUtils.chooseComboItemByValue(busTypeCombo);
            }
        });
        // A type change marks the editor modified, recomputes enabled controls and speeds, and
        // applies the sensor's defaults for a real type.
        busTypeCombo.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
            	setModified();
                setBusAvailability();
                //Fill in sensor's defaults
                if (_sensor != null && busTypeCombo.getSelectionIndex() > 0)
                {
                    autofillBusFromMetadata(_sensor);
                }

            }
        });
        busTypeCombo.setBounds(113, 15, 180, 23);
        
        busInstanceSpinner = new CustomSpinner(busInfoGroup, SWT.BORDER,shell);
        // The spinner's maximum comes from BusPayload.BUS_INSTANCE_FIELD_MAX_VALUE.
        busInstanceSpinner.setMaximum(BusPayload.BUS_INSTANCE_FIELD_MAX_VALUE);
        busInstanceSpinner.addModifyListener(new ModifyListener() 
        {
			public void modifyText(ModifyEvent e) 
			{
				setModified();
			}
		});

        // The text field and the address combo below occupy the same bounds. The combo starts
        // hidden, and fillData swaps them when a sensor lists addresses.
        busAddress = new Text(busInfoGroup, SWT.BORDER);
        busAddress.addModifyListener(new ModifyListener() 
        {
			public void modifyText(ModifyEvent e) 
			{
				setModified();
			}
		});

        busAddress.setBounds(133, 71, 87, 21);

        lblBusAddress = new Label(busInfoGroup, SWT.NONE);
        lblBusAddress.setText("Bus Address:");
        lblBusAddress.setBounds(10, 77, 97, 15);

        // Editable, unlike the type and speed combos, so fillData can write an unlisted address
        // into it.
        busAddressCombo = new Combo(busInfoGroup, SWT.NONE);
        busAddressCombo.setBounds(133, 71, 87, 21);
        busAddressCombo.setVisible(false);
        
        lblBusInstance = new Label(busInfoGroup, SWT.NONE);
        lblBusInstance.setText("Bus Instance:");
        lblBusInstance.setBounds(10, 50, 97, 15);

        lblBusType = new Label(busInfoGroup, SWT.NONE);
        lblBusType.setText("Bus Type:");
        lblBusType.setBounds(10, 23, 97, 15);
        busSpeedCombo = new Combo(busInfoGroup, SWT.READ_ONLY);
        // On focus loss, the speed combo's text is resolved to an item, as with the type combo.
        busSpeedCombo.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
            	GuiUtils.chooseComboItemByValue(busSpeedCombo);
            }
        });
        busSpeedCombo.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
            	setModified();
            }
        });
        busSpeedCombo.setBounds(113, 98, 180, 23);

        lblBusSpeed = new Label(busInfoGroup, SWT.NONE);
        lblBusSpeed.setText("Bus Speed:");
        lblBusSpeed.setBounds(10, 104, 97, 15);

        label0x = new Label(busInfoGroup, SWT.NONE);
        label0x.setText("0x");
        label0x.setAlignment(SWT.RIGHT);
        label0x.setBounds(108, 74, 19, 15);

        lblhexFormat = new Label(busInfoGroup, SWT.NONE);
        lblhexFormat.setText("(Hex format)");
        lblhexFormat.setBounds(226, 73, 67, 15);

        busInstanceSpinner.setBounds(113, 44, 180, 23);



        btnCbxRtsCts = new Button(busInfoGroup, SWT.CHECK);
        btnCbxRtsCts.setText("Enable RTS/CTS");
        btnCbxRtsCts.setBounds(10, 130, 110, 15);
        btnCbxRtsCts.setToolTipText("Enables you to implement flow controls over this bus.");

        //SPI
        btnCbxPhase = new Button(busInfoGroup, SWT.CHECK);
        btnCbxPhase.setText("Phase");
        btnCbxPhase.setBounds(135, 130, 80, 15);
        btnCbxPhase.setToolTipText("When selected, sets CPHA=1");

        btnCbxPolarity = new Button(busInfoGroup, SWT.CHECK);
        btnCbxPolarity.setText("Polarity");
        btnCbxPolarity.setBounds(220, 130, 97, 15);
        btnCbxPolarity.setToolTipText("When selected, sets CPOL=1.");

        // init() also reads _possibleBusTypes at this point, so filterBusTypes must be called
        // before drawing or clearing.
        init();
	}

}
