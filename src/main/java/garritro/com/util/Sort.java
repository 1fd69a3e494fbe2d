/*
 * Sorts double arrays in ascending order by several methods and keeps track of where each value
 * started. quickSort wraps values in SortItem objects that carry their original index, then sorts
 * them by recursive partitioning. getValues and getIndices pull the two columns back out of the
 * sorted items. rsort_with_index is a shell sort that moves a parallel index array along with the
 * values, and sort chooses between these two. sort2 is an iterative quicksort that carries an
 * index array and keeps its pending ranges in a stack built by ivector.
 */
package garritro.com.util;

import garritro.com.edgeR.BasicFunctions;

import org.apache.commons.lang.ArrayUtils;

public class Sort {
	private static final int NSTACK = 64;
	private static final int NR_END = 1;
	
	public Sort(){
	}
	/**
	 * Each item records its position in arr, so after sorting getIndices gives the permutation;
	 * arr itself is not changed.
	 */
	public static SortItem[] quickSort(double[] arr) throws Exception{
		SortItem[] items = new SortItem[arr.length];
		for(int i=0;i<arr.length;i++){
			items[i] = new SortItem(i, arr[i]);
		}
		
		return quickSort(items, 0, items.length-1);
	}
	/**
	 * Sorts items[i..j] inclusive in place and returns the same array; a range of one element or
	 * an empty one (i >= j) is left as it is.
	 */
	public static SortItem[] quickSort(SortItem[] items, int i, int j) throws Exception{
		if(i<j){
	        int q = partition(items, i,j);
	        quickSort(items, i, q);
	        quickSort(items, q+1, j);
	    }
	    return items;
	}
	public static double[] getValues(SortItem[] items)throws Exception{
		double[] x = new double[items.length];
		for(int i=0;i<items.length;i++){
			x[i] = items[i].getValue();
		}
		
		return x;
	}
	public static double[] getIndices(SortItem[] items)throws Exception{
		double[] index = new double[items.length];
		for(int i=0;i<items.length;i++){
			index[i] = items[i].getIndex();
		}
		
		return index;
	}
	/**
	 * Splits items[p..r] around the value at p by scanning from both ends and swapping
	 * out-of-place pairs, and returns j once the scans meet; items up to j are not above the pivot
	 * and items after it are not below.
	 */
	private static int partition(SortItem[] items, int p, int r) throws Exception{
	    double pivot = items[p].getValue();
	    int i = p-1;
	    int j = r+1;
	    
	    while(true){
	        do{
	        	i++;
	        }while(i<r && (items[i].getValue() < pivot));
	        do{
	        	j--;
	        }while(j>p && (items[j].getValue() > pivot));
	        
	        if(i<j){
	        	swap(items, i, j);		        	
	        }else{
	        	return j;	
	        }
	      
	    }	    	    
	}
	private static void swap(int i, int j, double[] x)throws Exception{
		double tmp = x[j];
        x[j] = x[i];
        x[i] = tmp;
	}
	private static void swap(SortItem[] items, int i, int j)throws Exception{
		SortItem temp = items[i].clone();
		items[i] = items[j].clone();
		items[j] = temp.clone();        	
	}
	public static void rsort_with_index(double[] x, int[] indx, int n) throws Exception{
		
		  int i,j,h,iv;
		  double v;

		  // Picks the largest gap in the series 1, 4, 13, 40, ... that stays within n/9; for n =
		  // 100, n/9 is 11, so h ends at 13 and the passes use gaps 13, 4 and 1.
		  for (h=1;h<=n/9;h=3*h+1);
		  for (;h>0;h/=3) {
		      for (i=h;i<n;i++) {
			  v=x[i];
			  iv=indx[i];
			  j=i;
			  // Shifts larger values one gap to the right while inserting v, and moves indx in
			  // step so each index stays with its value.
			  while (j>=h && BasicFunctions.rcmp(x[j-h],v,true)>0) { 
			      x[j]=x[j-h]; indx[j]=indx[j-h]; j -= h; 
			  }
			  x[j]=v;
			  indx[j]=iv;
		      }
		  }
		}
	/**
	 * Sorts x in place: "quick" by quickSort, any other method by the shell sort of
	 * rsort_with_index. Descending when ascending is false.
	 */
	public static void sort(double[] x, String sort_method, boolean ascending) throws Exception{
		if("quick".equals(sort_method)){
			double[] sorted = getValues(quickSort(x));
			System.arraycopy(sorted, 0, x, 0, x.length);
		}else{
			// The index array is scratch space; its contents are dropped after the call.
			rsort_with_index(x, new int[x.length], x.length);
		}
		if(!ascending) ArrayUtils.reverse(x);
	}
	public static int[] ivector(int nl, int nh){
		// The array is one slot longer than the range nl..nh, so ivector(1, NSTACK) gives 65
		// slots, indices 0 to 64, which sort2 addresses from 0.
		int[] v = new int[nh - nl + 1 + NR_END];
		
		return  v;
	}
	/**
	 * Sorts arr itself in place, and also returns one SortItem per position holding the original
	 * index and the sorted value.
	 */
	public static SortItem[] sort2(double[] arr) throws Exception{
		double[] indices = new double[arr.length];
		
		for(int i=0;i<indices.length;i++){
			indices[i] = i;
		}
		sort2(arr, indices);
		
		SortItem[] items = new SortItem[indices.length];
		for(int i=0;i<indices.length;i++){
			items[i] = new SortItem((int)indices[i], arr[i]);
		}
		
		return items;
	}
	private static void sort2(double[] keys, double[] indices) throws Exception{	
		int M = 7;

		int     i, ir, j, k, jstack, l;
		int istack[];
		double a=0, b;
		int n = keys.length;
		jstack = -1;
		l = 0;
		ir = n - 1;
		istack = ivector(1, NSTACK);
		
		for(;;){
			
	        // Ranges with fewer than M + 1 = 8 elements are finished by straight insertion;
	        // stopping at a key not above a keeps equal keys in their order.
	        if(ir - l < M ) {
	            for(j = l + 1; j <= ir; j++) {
	                a = keys[j] ;
	                b = indices[j];
	                for(i = j - 1;i >= l; i--) {
	                    if(keys[i] <= a) break;
	                    keys[i + 1] = keys[i];
	                    indices[i + 1] = indices[i];
	                }
	                keys[i + 1] = a;
	                indices[i + 1] = b;
	            }
	            if(jstack < 0) break; //break out of the infinite loop since the stack is empty
	            // Pops the next pending range; its high bound was pushed last, so it comes off
	            // first.
	            ir = istack[jstack--];
	            l = istack[jstack--];
	        }else {		        	
	            // Addition binds tighter than the shift, so this is the midpoint (l + ir) / 2; for
	            // l = 0 and ir = 9 it is 4. That element is moved to l + 1 before the three
	            // comparisons.
	            i = l + ir  >> 1;
	            swap(i, l + 1, keys);
	            swap(i, l + 1, indices);	            
	            // After these swaps keys[l] <= keys[l + 1] <= keys[ir], so the median of three
	            // becomes the pivot and the two ends stop the scans below without bounds checks.
	            if(keys[l] > keys[ir]){	               
	                swap(l, ir, keys);
	                swap(l, ir, indices);
	            }	            
	            if(keys[l + 1] > keys[ir]){	                
	                swap(l + 1, ir, keys);
	                swap(l + 1, ir, indices);
	            }
	            if(keys[l] > keys[l + 1]){
	                swap(l, l + 1, keys);
	                swap(l, l + 1, indices);
	            }
	            i = l + 1;
	            j = ir;
	            a = keys[l + 1];
	            b = indices[l + 1];
	            for(;;){ //partition around the pivot
	                do i++; while(keys[i] < a); //scan from left to right for an element not smaller than the pivot
	                do j--; while(keys[j] > a);	                
	                if(j < i) break; //the scans have crossed, partitioning is complete
	                swap(i, j, keys);
	                swap(i, j, indices);
	            }
	            
	            // Moves the pivot from l + 1 into its final slot j; everything left of j is not
	            // above it and everything right of j is not below.
	            keys[l + 1] = keys[j];
	            keys[j] = a;
	            indices[l + 1] = indices[j];
	            indices[j] = b;
	            jstack = jstack + 2;	          
	            if(jstack > NSTACK) System.err.println("NSTACK too small in sort2.");
	            // Pushes the larger of the two subranges and continues with the smaller one, which
	            // keeps the pending stack short.
	            if(ir - i + 1 >= j - l){
	                istack[jstack] = ir;
	                istack[jstack - 1] = i;
	                ir = j - 1;
	            }else{
	                istack[jstack] = j - 1;
	                istack[jstack - 1] = l;
	                l = i;
	            }
	        }
		}
	}
	/**
	 * Sorts a small sample that includes a duplicate 3 and prints each original index beside its
	 * sorted value.
	 */
	public static void main(String[] args)throws Exception{
		double[] val = new double[]{3, 6, 3, 7, 4, 0};		
		double[] index = new double[]{0, 1, 2, 3, 4, 5};		
		Sort.sort2(val, index);
		for(int i=0;i<val.length;i++){
			System.out.println(index[i]+" "+val[i]);
		}
	}
	
}
