package com.torrazo.unipaas.management.task;

/**
 * TaskId identifies a task by its control index, program index and task index.
 */
public class TaskId  {
   public int ctlIndex;
   public int prgIndex;
   public int taskIndex;
   public boolean programFlag;
   
   /**
    * Not used by hashCode, which hashes the key string.
    */
   public final int hashPrime = 37;
   public final int hashMultiplier = 23;

   /**
    * Creates an undefined task
    */
   public TaskId(){
   }

   /**
    * Constructs TaskId from its parts; for a program the task index is 0.
    *
    * @param ctlIdx control index of the task
    * @param prgIndex Program isn
    * @param taskIndex Task isn
    * @param isPrg is the element a program
    */
   public  TaskId(int ctlIdx, int prgIndex, int taskIndex, boolean isPrg){
      setCtlIndex(ctlIdx);
      setPrgIndex(prgIndex);
      setProgram(isPrg);
      // A program always stores task index 0, whatever value is passed in.
      setTaskIndex(isPrg ? 0 : taskIndex);
   }


   /**
    * Get the control index of <code>this</code>.
    * @return control index of the task
    */
   public int getCtlIndex() { return ctlIndex; }

   /**
    * Set the control index of <code>this</code> to
    * <code>ctlIdx</code>.
    *
    * @param ctlIdx the new control index
    */
   public void setCtlIndex(int ctlIdx) { ctlIndex = ctlIdx;}
   /**
    * Get the program index of <code>this</code>.
    * 
    * @return Program index of the task
    */
   public int getPrgIndex(){ return prgIndex; }

   /**
    * Set the program index of <code>this</code> to <code>prgIndex</code>.
    *
    * @param prgIndex the new program index
    */
   public void setPrgIndex(int prgIndex)     {  this.prgIndex=prgIndex; }

   /**
    * Get the task index of <code>this</code>.
    *
    * @return Task index inside the program
    */
   public int getTaskIndex() { return taskIndex; }

   /**
    * Set the task index of <code>this</code> to
    * <code>taskIdx</code>.
    *
    * @param taskIdx the new task index
    */
   public void setTaskIndex(int taskIdx) { taskIndex = taskIdx; }

   /**
    * Check if <code>this</code> represents a program element
    *
    * @return true iff <code>this</code> represents a program element
    */
   public boolean isProgram(){ return programFlag; }

   /**
    * Set whether <code>this</code> represents a program element
    */
   public void setProgram(boolean flag){ programFlag=flag;}

   /**
    * Check whether <code>this</code> is a program with program index 1.
    *
    * @return true iff <code>this</code> is a program with program index 1
    */
   public boolean isProgramRoot(){ return isProgram() && getPrgIndex() == 1; }

   @Override
   public boolean equals(Object o) {
      if((o == null) ||  !(o instanceof TaskId)){
         return false;
      }
    
      TaskId other = (TaskId)o;

      if(toKey().equals(other.toKey())){
         return true;
      } else{
         return false;
      }
   }

   @Override
   public int hashCode(){
      // Equal keys give equal hashes, which keeps equals and hashCode consistent for map keys.
      return toKey().hashCode();
   }

   private String toKey(){
      // The key holds all four parts, for example "5.false.3.2".
      return ctlIndex + "." + programFlag + "." + prgIndex + "." + taskIndex;
   }

   @Override
   public String toString(){
      // The "hash" label shows the key string, not a numeric hash.
      return String.format("{{Task ID: %s ctl %d/prg %d%s (hash: %s)}}",
                           isProgram() ? "Program" : "Task",
                           getCtlIndex(), 
                           getPrgIndex(), 
                           isProgram() ? "" :  String.format(" Task %d", getTaskIndex()), toKey());
   }
}
