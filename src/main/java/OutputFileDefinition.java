/**
 * Describes the on-disk layout of the output image as a table of named fields, each with a byte
 * width per memory model and a flag for a bank prefix. write looks a field up by name and emits
 * the value at the width the current memory model gives it. size returns that width, and the
 * header-size methods add up the widths of all fields that share a name prefix, keeping the
 * results in static fields after the first call.
 */
public class OutputFileDefinition {
    /**
     * Each entry gives the name, the width used by LINEAR_64K and BANKED_64K, whether BANKED_64K
     * puts a two-byte bank number in front, and the width used by LINEAR_16M. A 64k width of 0
     * means the field is neither written nor counted in those models.
     */
    Element[] elements = new Element[] {
        new Element("apph_magic", 4, false, 4),
        new Element("apph_ver", 2, false, 4),
        new Element("apph_sum_start", 2, false, 4),
        new Element("apph_sum_len", 2, false, 4),
        new Element("apph_sum", 2, false, 4),
        new Element("apph_id", 12, false, 12),
        new Element("apph_desc", 32, false, 32),
        new Element("apph_stat_sz", 2, false, 4),
        new Element("apph_excep_offs", 2, false, 4),
        new Element("apph_main", 2, true, 4),
        new Element("apph_thread", 2, true, 4),
        new Element("apph_object", 2, true, 4),
        new Element("apph_cloneable", 2, true, 4),
        new Element("apph_serializable", 2, true, 4),
        new Element("apph_string", 2, true, 4),
        new Element("apph_str_val", 2, false, 4),
        new Element("apph_str_count", 2, false, 4),
        new Element("apph_str_offs", 2, false, 4),
        new Element("apph_cls_count", 2, false, 4),
        new Element("apph_max_frame", 2, false, 4),
        new Element("apph_max_inst", 2, false, 4),

        new Element("app_cls_offs", 2, true, 4),

        new Element("app_excep_count", 2, false, 4),
        
        new Element("clsh_flags", 2, false, 2),
        new Element("clsh_index", 2, false, 2),
        new Element("clsh_inst_size", 2, false, 4),
        new Element("clsh_ifaces_offs", 2, false, 4),
        new Element("clsh_super", 2, true, 4),
        new Element("clsh_run", 2, false, 4),
        new Element("clsh_clinit", 2, false, 4),
        new Element("clsh_meth_count", 2, false, 4),
        new Element("clsh_hash_offs", 2, false, 4),
        new Element("clsh_field_offs", 0, false, 4),

        new Element("cls_pool", 2, true, 4),
        new Element("cls_hash", 2, false, 4),
        new Element("cls_meth", 2, false, 4),
        new Element("cls_iface_count", 2, false, 4),
        new Element("cls_iface", 2, true, 4),

        new Element("acls_flags", 2, false, 2),
        new Element("acls_type", 2, false, 2),
        new Element("acls_class", 2, true, 4),
        
        new Element("cons_type_len", 2, false, 4),
        
        new Element("cons_str_hash", 2, false, 2),
        
        new Element("fld_type_idx", 2, false, 4),
        
        new Element("methh_class", 2, true, 4),
        new Element("methh_flags", 2, false, 2),
        new Element("methh_locals_sz", 2, false, 2),
        new Element("methh_hash", 2, false, 2),
        new Element("methh_nargs", 2, false, 2),
        new Element("methh_blen_idx", 2, false, 2),
        new Element("methh_pad", 0, false, 2),
        new Element("meth_excep_count", 2, false, 4)
    };
    
    private int memModel;
    /**
     * Zero, or -1 for the pad, marks a size not yet computed; these statics are shared by every
     * instance.
     */
    private static int clsh_size = 0;
    private static int acls_size = 0;
    private static int methh_size = 0;
    private static int methh_pad = -1;

    // constructor
    OutputFileDefinition(int memModel) {
        this.memModel = memModel;
    }
    
    int getMemoryModel() {
        return memModel;
    }

    /**
     * Linear scan that ignores case and returns the first entry with that name, or null when none
     * matches.
     */
    Element findElement(String id) {
        for (int i = 0; i < elements.length; i++) {
            if(id.equalsIgnoreCase (elements[i].id)) {
                return elements[i];
            }
        }
        return null;
    }   
    
    // write data to the file
    // (memory models: 1 = 64k, 2 = 1M banked, 3 = 16M)
    void write(String id, int value, int bank, BORandomAccessFile aFile)
                throws Exception {
        // An unknown name throws instead of writing nothing; a memory model outside the three
        // cases writes nothing and returns normally.
        Element e = findElement(id);
        if (e == null)
        {
          throw new Exception("Output file element not found: " + id);
        }    
        switch (memModel) {
          case ClassLinker.LINEAR_64K:
	        // Width 0 writes nothing; only widths 2 and 4 can be written, and any other width
	        // throws.
	        if (e.l64k != 0) {
				if (e.l64k == 2)
				{
				  aFile.writeShortT(value);
				  break;
				}
				if (e.l64k == 4)
				{
				  aFile.writeIntT(value);
				  break;
				}
				throw new Exception("Invalid element size in output file: "
                    + id + " " + e.l64k);
			}
		    break;
          case ClassLinker.BANKED_64K:
	        if (e.l64k != 0) {
              // A banked field is written as the bank number as a short followed by the value, so
              // its size grows by 2; methh_class, for example, takes 4 bytes.
              if(e.banked) {
                 aFile.writeShortT(bank);
              }
			  if (e.l64k == 2)
			  {
			    aFile.writeShortT(value);
			    break;
			  }
			  if (e.l64k == 4)
			  {
			    aFile.writeIntT(value);
			    break;
			  }
			  throw new Exception("Invalid element size in output file: "
				  + id + " " + e.banked);
            }
            break;
          case ClassLinker.LINEAR_16M:
            // This model has no zero-width skip: widths other than 2 or 4 throw.
            if (e.l16m == 2) {
				  aFile.writeShortT(value);
				  break;
			}
			if (e.l16m == 4)
			{
			  aFile.writeIntT(value);
			  break;
			}
			throw new Exception("Invalid element size in output file: "
                + id + " " + e.l16m);
         }
         return;
    }         
            
    // read on-disk size of desired element
    int size(String id) throws Exception {
        Element e;
        int sz = 0;
        
		e = findElement(id);
		if (e == null) {
		  throw new Exception("Output file element not found: " + id);	
        }
		
		// Gives the same byte count that write emits for the id; a memory model outside the three
		// cases yields 0.
		switch (memModel) {
		   case ClassLinker.LINEAR_64K:
			 sz = e.l64k;
			 break;
		   case ClassLinker.BANKED_64K:
			 sz = e.l64k;
			 if(e.banked)
			 {
				sz += 2;
			 }
			 break;
		   case ClassLinker.LINEAR_16M:
				sz = e.l16m;
			 }
		return sz;
	}

	// calculate the on-disk sizes of specific elements
	private int getSize(String contains) {
		int sz = 0;
		
		// Prefixes must match exactly, so "clsh_" leaves out cls_pool and "methh_" leaves out
		// meth_excep_count.
		for(int i=0; i < elements.length; i++) {
		   if(elements[i].id.startsWith(contains))	{
              switch (memModel) {
                  case ClassLinker.LINEAR_64K:
                       sz += elements[i].l64k;
                     	break;
                  case ClassLinker.BANKED_64K:
                     	sz += elements[i].l64k;
                     	if(elements[i].banked) sz += 2;
                     	break;
                  case ClassLinker.LINEAR_16M:
                     	sz += elements[i].l16m;
                    	break;
               }
            }
        }
        return sz;
    }

    // calculate the on-disk size on the application header elements
    int appSize() {  
        // Unlike the other header sizes this is not cached, and app_cls_offs and app_excep_count
        // are not included.
        return getSize("apph_");
    }

    // calculate the on-disk size for the class header elements
	int classSize() {
        // In LINEAR_64K, nine clsh_ fields of 2 bytes plus clsh_field_offs at 0 give 18.
        if(clsh_size == 0) clsh_size = getSize("clsh_");
        return clsh_size;
    }

	// calculate the on-disk size for the array class header elements
    int arrClassSize() {
        if(acls_size == 0) acls_size = getSize("acls_");
        return acls_size;
    }

    // calculate the on-disk size of the method header elements
    int methodHdrSize() {
        // Gives 12 in LINEAR_64K, 14 in BANKED_64K because methh_class carries a bank word, and 16
        // in LINEAR_16M.
        if(methh_size == 0) methh_size = getSize("methh_"); 
        return methh_size;
    }

    // padding needed to align the method header on four bytes
    int methodHdrPad() {
        // Bytes needed to round the header up to a multiple of four. A 14-byte banked header gives
        // 14 % 4 = 2, so the pad is 2, while 12 or 16 gives 0; -1 marks the uncomputed state
        // because 0 is a valid result.
        if(methh_pad >= 0) return methh_pad;
        methh_pad = methodHdrSize() % 4;
        if(methh_pad > 0) methh_pad = 4 - methh_pad;
        return methh_pad;
    }

    // nested class to hold on-disk element sizes for different output
    // file formats. These are used to allow various fields in the
    // various output sections to be different sizes
    class Element {
        /**
         * l64k serves both 64k models, and banked is consulted only in BANKED_64K.
         */
        String id;
        boolean banked;
        int l64k, l16m;
        
        Element(String id, int l64k, boolean banked, int l16m) {
          this.id = id;
          this.l64k = l64k;
          this.banked = banked;
          this.l16m = l16m;
        }
    }
}

// end of OutputFileDefinition class
