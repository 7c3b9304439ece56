package com.torrazo.unipaas.management.data;

import com.torrazo.util.DataTypes;
import com.torrazo.util.StringUtils2;

/// <summary>
/// dcValues is used both for field that use Input Constants and as the task default (for display constants)
/// when used as the task's default, the mode is set to -2
/// </summary>
public class DcValues implements RefCounted
{
	private int                 mode = 0;    /// mode of the constant object.

	/// original type
	private DataTypes.FieldType type;
	private boolean			   numeric = false;

	/// array of indicators for the display lines of selected items  
	private Boolean[]		   values ;
	/// alternate text 
	private String[]		   altTexts;

	/// For numeric types (numeric, date and time) compiled values are created in parallel to texts.
	private String[]		   texts;				        // Actual values
	private PackedDecimal[]	   compiledValues;

	private int refCount;    // number of objects referencing this value


	public DcValues(boolean isDefault, boolean hasOnlyLocate)
	{
		if (isDefault)
		{
			// task default values
			mode = -2;        
		}			

		numeric = false;
	}

	public final void setType(DataTypes.FieldType fieldType) 
	{
		type = fieldType; // original type 
		if (type == DataTypes.FieldType.MEMO)
			type = DataTypes.FieldType.ALPHA;

		// will be used for ordering
		if (type == DataTypes.FieldType.NUMERIC || type == DataTypes.FieldType.DATE || type == DataTypes.FieldType.TIME)
			this.numeric = true;				
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setAltTexts(String[] altTexts) 
	{ 
		if (altTexts != null)
			this.altTexts = (String[]) (altTexts.clone());
		else
			this.altTexts = null;
	}

	public void setTexts(String[] texts) 
	{ 
		if (texts != null)
			this.texts = (String[]) (texts.clone());
		else
			this.texts = null;

		buildCompiledValues();
	}

	public final void setValues(Boolean[] values) {
		if (values != null)
			this.values = (Boolean[]) (values.clone());// make clone in order to prevent changes to the original
		else {				
			this.values = null;
		}


	}

	private final void buildCompiledValues() {
		// compiledValues are only for numeric types
		if (numeric && texts != null)
		{
			compiledValues = new PackedDecimal[texts.length];
			for (int i = 0; i < texts.length; i++)
				compiledValues[i] = new PackedDecimal(texts[i]);
		}
		else
			compiledValues = null;
	}

	public final int getMode() {
		return mode;
	}

	/// <summary>
	/// The id of the values list, sent as its "id" attribute and kept as its mode (-2 for the
	/// task default)
	/// </summary>
	public final int getId() {
		return mode;
	}

	public final int getIndex() {
		return mode;
	}

	/// <summary>
	/// The texts shown for the items ("disp")
	/// </summary>
	public final String[] getDisplayValues() {
		return altTexts;
	}

	/// <summary>
	/// The values the items stand for ("linked", or the display texts when there are none)
	/// </summary>
	public final String[] getLinkValues() {
		return texts;
	}

	/// <summary>
	/// True while a field or record refers to this values list
	/// </summary>
	public final boolean isReferenced() {
		return hasRefs();
	}

	public final String[] getAltTexts() {
		return altTexts;
	}

	public String[] getTexts() {
		return texts;
	}

	public final int[] findIndexes(String text, boolean preprocessed, boolean isDecimalAlpha, String[] altTexts, PackedDecimal[] compiledValues, boolean processedduetoComma)
	{
		if (isDecimalAlpha)
        {
            int[] allSelected = { -999999 };
            for (int i = 0; this.values != null && i < this.values.length; i++)
            {
                if (this.values[i])
                {
                    allSelected[0] = i;
                    break;
                }
            }
            return allSelected;
        }

        // split the text into the values to look up
		String[] textStrings = null;
		if (!preprocessed)
		{
			if (processedduetoComma)
				textStrings = text.split("[,]", -1);	// preserve empty strings
			else
			{
        		textStrings = new String[1];
        		textStrings[0] = text;
			}
		}
        else
        	textStrings = new VectorType(text).getValues();
        
        int[] indexes = new int[textStrings.length];
        String[] cparts2 = null;
        PackedDecimal[] compcparts2 = null;

        int currCount;
        int bestPatternLen = -1;

        for (int i = 0; i < textStrings.length; i++)
        {
			String textStr = textStrings[i];
			PackedDecimal dbVal = null;
			String textTrmd = "";

            if (this.numeric || compiledValues != null)
                try
                {
                    dbVal = new PackedDecimal(textStr);
                    textTrmd = textStr;
                }            	
        		catch (IndexOutOfBoundsException e)
        		{
        			int[] badResponse = { -999999 };
                    return badResponse;
        		}
            else
                textTrmd = StringUtils2.trimTrailingSpaces(textStr);

            int currIndex = -999999;
            int partialIndex = -999999;
            bestPatternLen = -1;
            
            for (int k = 0; k < 2 && currIndex == -999999; k++)
			{
                int k_start = 0;
                if (k == 0)
                {
                    // try string match with user input
                    cparts2 = altTexts;
                    compcparts2 = compiledValues;
                }
                else
                {
                    // try string match with DisplayConstant
                    if (this.numeric || compiledValues != null)
                    {
                        if (compiledValues != null)
                            k_start = compiledValues.length;
                        else
                            k_start = 0;
                    }
                    else
                        k_start = altTexts == null ? 0 : altTexts.length;

                    cparts2 = this.texts;
                    compcparts2 = this.compiledValues;
                }

                if (cparts2 != null)
                    for (int j = 0; j < cparts2.length && currIndex == -999999; j++)
                    {
                        if (this.numeric || compcparts2 != null)
                        {
                            if (PackedDecimal.compare(dbVal, compcparts2[j]) == 0 || textStr == cparts2[j] || textStr.equals(cparts2[j]))
                            {
                                currIndex = j + k_start;
                            }
                        }
                        else
                        {
                            if (cparts2[j].equals(textStr) || (textTrmd.length() > 0 && StringUtils2.trimTrailingSpaces(cparts2[j]).equals(textTrmd)))
                            {
                                currIndex = j + k_start;
                            }
                            else if (textTrmd.length() == 0 && StringUtils2.trimTrailingSpaces(cparts2[j]).length() == 0)
                            {
                                currIndex = j + k_start;
                            }
                            else if (currIndex == -999999 && textTrmd.length() > 0)
                            {
                                // keep the longest matching prefix, not (just) the first match
                                currCount = Math.min(textTrmd.length(), cparts2[j].length());
                                if (textTrmd.substring(0, currCount).length() > 0 &&
                                    cparts2[j].startsWith(textTrmd.substring(0, currCount)))
                                {
                                    if (currCount > bestPatternLen)
                                    {
                                        partialIndex = j + k_start;
                                        bestPatternLen = currCount;
                                    }
                                }
                            }
                        }
                    }
            }

            if (currIndex == -999999)
                currIndex = partialIndex;

            indexes[i] = currIndex;
        }

        return indexes;
	}

	/// <summary>
	/// Returns the text at the given index, or null if there are no texts
	/// </summary>
	public final String getText(int index){

		if (texts != null) {
			return texts[index];
		}

		return null;

	}

	public final boolean getValue(int index){

		if (values == null)
			return false;

		else
			return values[index];
	}

	// adds 1 to the number of references, objects that refer to this value.
	@Override
	public final void addRef(){ 
		refCount++; 
	}

	@Override
	public final void releaseRef() 
	{
		try
		{
			refCount--; 
			if (refCount < 0)
				throw new Exception("in dcVals.decrease() references count is less than zero");
		}
		catch (Throwable ex) {throw rethrow(ex);}
	}



	@Override
	public final boolean hasRefs()
	{
		return refCount > 0;
	}
    
    
	@Override
	public  String toString() 
	{
		return String.format("{{DCValues %s, %d refs}}", Integer.toHexString(mode), refCount);
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T{throw (T)ex;}
}
