/*
 * Formats a SensorData dependency for display, turning its type, vendor, model, instance and flags
 * into readable strings. Names stored on the data are used first. Otherwise they are looked up in
 * the shared InformationStore, and the raw ids are used when the store is unavailable.
 * getDependencyText refreshes the store reference and then joins the other helpers into one line.
 */
package galveRen.gui;

import DataManager.Enums;
import DataManager.SensorData;

import galveRen.InformationStore;
import galveRen.Luid;
import galveRen.Sensor;

public class DependenciesUtils
{

	/**
	 * Null until initInfoStore runs, or after getInstance fails. Every lookup checks for null.
	 */
	private static InformationStore infoStore=null;

    /**
     * The reference is reset before the attempt, so a failed getInstance leaves it null rather
     * than keeping an older store. The exception is only printed.
     */
    public static void initInfoStore()
    {
		infoStore = null;
        try
        {
            infoStore = InformationStore.getInstance();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

	/**
	 * Either value in a dependency's instance field means the owning sensor's instance is used.
	 */
	public final static int[] SAME_AS_ALGO_INSTANCE = {0xFF, -1};

    /**
     * Tries the stored name, then a store lookup, which needs flags to tell physical from
     * non-physical. The numeric type id is the last resort.
     */
    public static String getDependencySensorType(SensorData data)
    {
        String ret = data.getTypeName();
        if (ret == null && data.getFlags() != null)
        {
            boolean physical = data.getFlags().contains(Enums.Flags.SC_LUID_FLAG_PHYSICAL);
            ret = infoStore != null ? infoStore.getSensorTypeName(data.getTypeId(), physical) : String.valueOf(data.getTypeId());
        }
        if (ret == null)
        {
        	ret = String.valueOf(data.getTypeId());
        }
        return ret;
    }
	
    public static String getDependencyVendor(SensorData data)
    {
        String ret = data.getVendorName();
        if (ret == null)
        {
        	ret = infoStore != null ? infoStore.getVendorName(data.getVendorId()) : String.valueOf(data.getVendorId());
        }
        // With no store, a vendor id of -1 becomes "-1", which is shown as ---.
        if(ret.equals("-1"))
        {
        	ret = "---";
        }
        return ret;
    }
    
    /**
     * Model lookup passes the flags integer only when flags exist; physical defaults to false
     * without flags.
     */
    public static String getDependencyModel(SensorData data)
    {
        String ret = data.getModelName();
        if (ret == null)
        {
            if (infoStore != null)
            {
                boolean physical = false;
                if (data.getFlags() != null)
                {
                    physical = data.getFlags().contains(Enums.Flags.SC_LUID_FLAG_PHYSICAL);
                }
                if (data.getFlags() != null)
                {
                    ret = infoStore.getModelName(physical, data.getTypeId(), data.getVendorId(), data.getModelId(), data.getFlagsAsInteger());
                }
                else
                {
                    ret = infoStore.getModelName(physical, data.getTypeId(), data.getVendorId(), data.getModelId());
                }
            }
            else
            {
                ret = String.valueOf(data.getModelId());
            }
        }
        if(ret.equals("-1"))
        {
        	ret = "---";
        }
        return ret;
    }
    
    /**
     * An instance of 255 or -1 resolves to sensor.getLuid().getInstanceId(); any other value, such
     * as 3, is returned unchanged.
     */
    public static int getDependencyInstance(SensorData data, Sensor sensor)
    {
    	if ((data.getInstanceId() == SAME_AS_ALGO_INSTANCE[0]) || (data.getInstanceId() == SAME_AS_ALGO_INSTANCE[1]))
    	{
            return sensor.getLuid().getInstanceId();
    	}
        else
        {
            return data.getInstanceId();
        }
    }

    /**
     * Returns --- when there are no flags or only SC_LUID_FLAG_NONE.
     */
    public static String getDependencyFlags(SensorData data)
    {
    	if((data.getFlags()==null)
    			||(data.getFlags().size()==0)
				||(data.getFlags().size()==1 && data.getFlags().contains(Enums.Flags.SC_LUID_FLAG_NONE)))
    	{
            return "---";
    	}
        else
        {
        	return Luid.getFlagsStr(data.getFlagsAsInteger());
        }
    }
    
    public static String getDependencyText(SensorData data, Sensor sensor)
    {
    	// Refreshes the store on every call, so the name helpers below see a current instance.
    	initInfoStore();
    	int instance = DependenciesUtils.getDependencyInstance(data, sensor);
    	String flagsStr = "";
    	if((data.getFlagsNames()==null||data.getFlagsNames().length==0)
    			||((data.getFlags().size()<=1) && data.getFlags().contains(Enums.Flags.SC_LUID_FLAG_NONE)))
    	{
    	    flagsStr = "";
    	}
    	else
    	{
			flagsStr = ", Flags: {" + DependenciesUtils.getDependencyFlags(data) + "}.";
		}
    	String dependencyName ="";
    	if (data.getDependencyType()!= null)
    	{
    		dependencyName +=" ["+data.getDependencyType().name()+"]:";
    	}
		// Vendor and model parts appear only for non-negative ids. For example, a vendor id of -1
		// omits the vendor part entirely.
		dependencyName += " Sensor type: "+data.getTypeId()+" ("+DependenciesUtils.getDependencySensorType(data)+")" +
				(data.getVendorId()>=0? (", Vendor: " + DependenciesUtils.getDependencyVendor(data)) : "") +
				(data.getModelId()>=0? (", Model: " + DependenciesUtils.getDependencyModel(data)) : "") +
				", Instance ID: " + instance + flagsStr;

        return dependencyName;
    }

}
