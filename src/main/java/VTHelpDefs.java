// Help topic IDs passed to the online help system.
public interface VTHelpDefs { 
    /**
     * A negative sentinel that cannot collide with a real topic, since every constant from
     * HELP_CONTENTS down to the end of the interface is zero or positive. HELP_NOHELP below uses
     * -2, so the two sentinels stay apart.
     */
    final long HELP_INVALID = -1;
    /**
     * Zero is the only non-negative value here that is not an HLP_ topic. Code that treats zero as
     * "no topic" would open the contents page instead.
     */
    final long HELP_CONTENTS = 0;
    /**
     * A second negative sentinel, kept distinct from HELP_INVALID (-1) so callers can tell the two
     * cases apart by value.
     */
    final long HELP_NOHELP = -2;
    /**
     * Interface fields are implicitly public, static and final, so the explicit final adds
     * nothing. Their values are compile-time constants copied into every class that reads them, so
     * changing a number here means recompiling those classes too.
     */
    final long HLP_Introducing_Visual_Threads = 1;
    final long HLP_Threads_Problems_Addressed = 2;
    final long HLP_Basic_Tasks = 3;
    /**
     * Values are not declared in ascending order; 14 follows 3, and 4 to 13 turn up much further
     * down. Before adding a constant, search the whole interface for the number, because checking
     * only nearby lines will not catch a clash.
     */
    final long HLP_Main_Features = 14;
    final long HLP_Run_Your_Application = 15;
    final long HLP_Stop_a_Running_Application = 19;
    final long HLP_Logging_Events_for_a_Running_Application = 20;
    final long HLP_Saving_Events_to_a_Trace_File = 21;
    final long HLP_Viewing_and_Analyzing_Events = 23;
    final long HLP_Glossary = 24;
    final long HLP_synchronize_mode = 25;
    final long HLP_event_gloss_term = 26;
    final long HLP_rule_action = 27;
    final long HLP_event_parameter = 28;
    final long HLP_object = 29;
    final long HLP_rule = 30;
    final long HLP_template = 31;
    final long HLP_Alarm_Box = 32;
    final long HLP_thread_scheduling_event = 37;
    final long HLP_Instrument_Your_Application = 38;
    final long HLP_Viewing_Current_Attributes = 41;
    final long HLP_Working_with_Alarms = 43;
    final long HLP_Using_the_Debugger_from_VT = 44;
    final long HLP_Using_an_Editor_from_VT = 46;
    final long HLP_Creating_Rule_Templates = 48;
    final long HLP_Working_With_pthread_Objects = 55;
    final long HLP_Assign_a_Color_to_a_pthread_Object = 58;
    final long HLP_alarm = 63;
    final long HLP_multithreading_object = 65;
    final long HLP_lock_acquisition_hierarchy = 66;
    final long HLP_deadlock = 67;
    final long HLP_thread_starvation = 68;
    final long HLP_dynamic_window = 69;
    final long HLP_trace_file = 70;
    final long HLP_Getting_Started_with_Visual_Threads = 72;
    final long HLP_Run_an_example_application = 73;
    final long HLP_Run_an_example_application_that_triggers_an_Alarm_box = 74;
    final long HLP_Use_the_information_in_the_Alarm_box = 75;
    final long HLP_Examples_Using_Visual_Threads_to_Solve_Problems = 78;
    final long HLP_state = 79;
    final long HLP_Using_Filtering = 82;
    final long HLP_Using_Visual_Threads_Options = 83;
    final long HLP_Visual_Threads_Instrumentation_Tool = 84;
    final long HLP_Create_your_own_rule = 85;
    final long HLP_lock = 86;
    final long HLP_Restrictions_on_Using_Visual_Threads = 87;
    final long HLP_Environment_Variables_That_Affect_Visual_Threads = 88;
    final long HLP_Turning_Rules_On_and_Off = 89;
    final long HLP_Troubleshooting_Visual_Threads = 92;
    final long HLP_Saving_and_Loading_Rules_Files = 94;
    final long HLP_rules_file = 95;
    /**
     * These small values (10, 12, 7, 11, 13, 9, 18, 22, 16) sit between numbers used above. No two
     * constants in the interface share a value, so a topic number maps back to at most one name;
     * keep it that way when adding entries.
     */
    final long HLP_Files_Created_by_Visual_Threads = 10;
    final long HLP_Key_Bindings_for_Visual_Threads = 12;
    final long HLP_How_Visual_Threads_Validates_Rules = 7;
    final long HLP_wildcard_character = 11;
    final long HLP_statistic = 13;
    final long HLP_primitive_event = 9;
    final long HLP_analysis_event = 18;
    final long HLP_violation_condition = 22;
    final long HLP_Helpful_hints = 16;
    final long HLP_pinned_and_unpinned_icons = 39;
    final long HLP_How_to_Use_the_Online_Help = 42;
    final long HLP_Atom = 45;
    final long HLP_Restrictions_for_Java_Applications = 50;
    final long HLP_clock_time_format = 47;
    final long HLP_Example_Problem_Application_Hangs = 51;
    final long HLP_Example_Problem_Java_Application_Hangs = 52;
    final long HLP_Example_Problem_Application_Has_Poor_Performance = 53;
    final long HLP_Pthreads = 54;
    final long HLP_DECthreads = 56;
    final long HLP_race_condition = 57;
    final long HLP_Table_of_Rules_and_Templates = 59;
    final long HLP_Visual_Threads_Instrumentation_tool_VTI = 60;
    final long HLP_instrumented_application = 61;
    final long HLP_synchronization_mechanism = 62;
    final long HLP_Submitting_Problem_Reports = 64;
    final long HLP_object_name = 71;
    final long HLP_Control_Panel = 76;
    final long HLP_Communicating_with_Compaq_About_Visual_Threads = 77;
    final long HLP_cache = 90;
    final long HLP_Easiest_Way_to_Set_Up_Your_Own_Rules = 97;
    final long HLP_severity_icon = 96;
    final long HLP_Name = 102;
    final long HLP_Object_ID = 103;
    final long HLP_ID = 104;
    final long HLP_Setname_Value = 105;
    final long HLP_Variable_name = 106;
    final long HLP_lock_granularity = 109;
    final long HLP_Viewing_Past_Application_States = 114;
    /**
     * 150 and 152 belong to the same 141–187 range as the statistics, find and window entries
     * further down, not to a separate block.
     */
    final long HLP_Fast_Forward_Use = 150;
    final long HLP_Finding_Lock_Activity = 152;

    //*** Data Analyzer Help IDs
    final long HLP_analysis_report = 225;
    final long HLP_threshold_for_analysis = 226;
    final long HLP_Using_Find = 154;

    //*** Miscellaneous  
    final long HLP_initialization_file = 158;

    // NUMA
    final long HLP_numa = 166;
    final long HLP_rads = 167;
    final long HLP_NUMA_tuning = 168;
    final long HLP_NUMA_performance_criteria = 169;
    final long HLP_Recommended_Analysis_Steps = 171;
    final long HLP_SCS_threads = 176;

    final long HLP_Tuning_Memory_and_Thread_Placement = 175;
    final long HLP_Page_Access_Counts_Sampling = 177;
    final long HLP_Example_Effect_of_Data_Layout = 180;


    //
    // Alarm Dialog Box descriptions
    //
    final long HLP_Alarm_Dialog_Box_dataProtection_unsafeLibrary = 2002;
    final long HLP_Alarm_Dialog_Box_dataProtection_unguardedData = 2003;
    final long HLP_Alarm_Dialog_Box_deadlock_lockOrder = 2004;
    final long HLP_Alarm_Dialog_Box_deadlock_inconsistentOrder = 2005;
    final long HLP_Alarm_Dialog_Box_deadlock_deadlock = 2006;
    final long HLP_Alarm_Dialog_Box_deadlock_priorityInversion = 2007;
    final long HLP_Alarm_Dialog_Box_programmingError_errorReturn = 2008;
    final long HLP_Alarm_Dialog_Box_programmingError_relock = 2009;
    final long HLP_Alarm_Dialog_Box_programmingError_invalidUnlock = 2010;
    final long HLP_Alarm_Dialog_Box_programmingError_potentialPriorityInversion = 2011;
    final long HLP_Alarm_Dialog_Box_programmingError_CVMultiMutex = 2012;
    final long HLP_Alarm_Dialog_Box_programmingError_mixedScheduling = 2013;
    final long HLP_Alarm_Dialog_Box_programmingError_unlockedCVWait = 2014;
    final long HLP_Alarm_Dialog_Box_performance_mutexQueue = 2015;
    final long HLP_Alarm_Dialog_Box_performance_lockFailures = 2016;
    final long HLP_Alarm_Dialog_Box_performance_waitTime = 2017;
    final long HLP_Alarm_Dialog_Box_performance_lockCount = 2018;
    final long HLP_Alarm_Dialog_Box_performance_readyQueue = 2019;
    final long HLP_Alarm_Dialog_Box_performance_threadCount = 2020;
    final long HLP_Alarm_Dialog_Box_events_eventSelect = 2021;
    final long HLP_Alarm_Dialog_Box_performance_percentCPU = 2022;
    final long HLP_Alarm_Dialog_Box_programmingError_missingUnlock = 2023;
    final long HLP_Alarm_Dialog_Box_programmingError_stackObjectLeak = 2024;
    final long HLP_Alarm_Dialog_Box_programmingError_threadLeak = 2025;
    final long HLP_Alarm_Dialog_Box_performance_statisticCheck = 2026;
    final long HLP_Alarm_Dialog_Box_events_functionEnter = 2027;
    final long HLP_Alarm_Dialog_Box_events_functionExit = 2028;
    final long HLP_Alarm_Dialog_Box_events_libraryEnter = 2029;
    final long HLP_Alarm_Dialog_Box_events_libraryexit = 2030;

    /**
     * Of the five alarm box names here, only the first lies in the 2000 block; the others take 34,
     * 91, 113 and 178. Code that picks out alarm box topics by testing for a value of 2000 or more
     * would miss those four.
     */
    final long HLP_Alarm_Dialog_Box_dataProtection_unsafeFunction = 2000;
    final long HLP_Alarm_Dialog_Box_dataProtection_unguardedTransitions = 34;
    final long HLP_Alarm_Dialog_Box_programmingError_stackUse = 91;
    final long HLP_Alarm_Dailog_Box_programmingError_failureReturn = 113;
    final long HLP_Alarm_Dialog_Box_events_threadKill = 178;



   
    /**
     * 500–505 and 508–586 hold dialog box, tab, rule, template and "define a new rule" topics.
     * Some names repeat across kinds: HLP_Data_Protection_Template_unguardedTransitions (17) and
     * HLP_Programming_Errors_Template_stackUse (81), declared later, do not fall in this range.
     */
    final long HLP_Run_Program_Dialog_Box = 500;
    final long HLP_Attach_to_a_running_program = 501;
    final long HLP_Replay_a_log_file = 502;
    final long HLP_Object_Browser_Dialog_Box = 503;
    final long HLP_Event_View_Dialog_Box = 504;
    final long HLP_Summary_View_Window = 505;
    
    final long HLP_Rule_Setup_Dialog_Box = 508;
    final long HLP_Data_Protection_Tab = 509;
    final long HLP_Deadlock_Tab = 510;
    final long HLP_Programming_Errors_Tab = 511;
    final long HLP_Performance_Tab = 512;
    final long HLP_Custom_Tab = 513;
    final long HLP_Alarm_Dialog_Box = 515;
    /**
     * Rule and template names for the same check get different values. For example, unguardedData
     * is 517 as a rule here and 2003 as an alarm box above, so the prefix, not the suffix, decides
     * which topic opens.
     */
    final long HLP_Data_Protection_Rule_unguardedData = 517;
    final long HLP_Event_Template_eventSelect = 521;
    final long HLP_Data_Protection_Template_unsafeFunction = 522;
    final long HLP_Programming_Errors_Rule_invalidUnlock = 523;
    final long HLP_Performance_Template_threadCount = 528;
    final long HLP_Deadlock_Rule_deadlock = 531;
    final long HLP_Deadlock_Rule_priorityInversion = 532;
    final long HLP_Object_Select_Browser_Dialog_Box = 533;
    final long HLP_Performance_Template_readyQueue = 534;
    final long HLP_Deadlock_Template_lockOrder = 536;
    final long HLP_Performance_Template_percentCPU = 537;
    final long HLP_Performance_Template_lockFailures = 538;
    final long HLP_Performance_Template_lockCount = 539;
    final long HLP_Monitor_Dialog_Box = 540;
    final long HLP_Data_Protection_Template_unsafeLibrary = 541;
    final long HLP_Deadlock_Rule_inconsistentOrder = 542;
    final long HLP_Programming_Errors_Template_errorReturn = 543;
    final long HLP_Programming_Errors_Rule_relock = 544;
    final long HLP_Programming_Errors_Rule_potentialPriorityInversion = 545;
    final long HLP_Programming_Errors_Rule_cvMultiMutex = 546;
    final long HLP_Programming_Errors_Rule_mixedScheduling = 547;
    final long HLP_Programming_Errors_Rule_unlockedCVWait = 548;
    final long HLP_Performance_Template_mutexQueue = 549;
    final long HLP_Performance_Template_waitTime = 550;
    final long HLP_Manage_Source_Directories_Dialog_Box = 551;
    final long HLP_Options_Dialog_Box = 552;
    final long HLP_How_to_Use_Templates_to_Define_New_Rules = 553;
    final long HLP_Define_a_new_rule_dataprotection_unsafeFunction = 554;
    final long HLP_Define_a_new_rule_dataprotection_unsafeLibrary = 555;
    final long HLP_Define_a_new_rule_deadlock_lockOrder = 556;
    final long HLP_Define_a_new_rule_programmingerrors_errorReturn = 557;
    final long HLP_Define_a_new_rule_performance_percentCPU = 558;
    final long HLP_Define_a_new_rule_performance_mutexQueue = 559;
    final long HLP_Define_a_new_rule_performance_lockFailures = 560;
    final long HLP_Define_a_new_rule_performance_waitTime = 561;
    final long HLP_Define_a_new_rule_performance_lockCount = 562;
    final long HLP_Define_a_new_rule_performance_readyQueue = 563;
    final long HLP_Define_a_new_rule_performance_threadCount = 564;    
    final long HLP_Define_a_new_rule_event_eventSelect = 565;
    final long HLP_Atom_Instrumentation_Required_Dialog_Box = 566;
    final long HLP_Types_of_Events_for_the_event_eventSelect_Rule = 567;
    final long HLP_Atom_Instrumentation_Results_Dialog_Box = 568;
    final long HLP_Events_Template_functionEnter = 569;
    final long HLP_Define_a_new_rule_functionEnter = 570;
    final long HLP_Events_Template_functionExit = 571;
    final long HLP_Events_Template_libraryEnter = 572;
    final long HLP_Define_a_new_rule_functionExit = 573;
    final long HLP_Events_Template_libraryExit = 574;
    final long HLP_Define_a_new_rule_libraryEnter = 575;
    final long HLP_Define_a_new_rule_libraryExit = 576;
    final long HLP_Programming_Errors_Rule_missingUnlock = 577;
    final long HLP_Enable_Statistics_Dialog_Box = 579;
    final long HLP_Performance_Template_statisticCheck = 580;
    final long HLP_Specify_a_trace_file_Dialog_Box = 581;
    final long HLP_Define_a_new_rule_statisticCheck = 582;
    final long HLP_Object_Details_Window = 583;
    final long HLP_Event_Details_Window = 584;
    final long HLP_Programming_Errors_Rule_stackObjectLeak = 585;
    final long HLP_Programming_Errors_Rule_threadLeak = 586;

    /**
     * The values from here to HLP_How_to_Use_the_Modified_Alarm_Box (4, 5, 6, 8, 17, 33, 35, 36,
     * 40, 49, 80, 81, 93, 98–101, 107, 108) all fit into holes left by the topics declared near
     * the top.
     */
    final long HLP_Types_of_Statistics_Visual_Threads_Can_Calculate = 8;  

    final long HLP_Data_Protection_Template_unguardedTransitions = 17;
    final long HLP_Define_a_new_rule_dataprotection_unguardedTransitions = 35;   
    final long HLP_load_usedefaults_confirmation_box = 36;
    final long HLP_Options_Dialog_Box_General_Tab = 33;   
   
   final long HLP_Options_Dialog_Box_Data_Collections_Tab = 40;

   final long HLP_Cleanup_Generated_Files_Dialog_Box = 49;
   final long HLP_Function_Select_Browser_Dialog_Box = 80;
   final long HLP_Programming_Errors_Template_stackUse = 81;
   final long HLP_Define_a_new_rule_programmingerrors_stackUse = 93;  

   /**
    * The three menu topics take the consecutive values 4, 5 and 6, declared in that order.
    */
   final long HLP_File_Menu = 4;
   final long HLP_View_Menu = 5;
   final long HLP_Setup_Menu = 6;
   final long HLP_Descriptions_of_Analysis_Events = 98;  
   final long HLP_Invalid_Rules_Dialog_Box = 99;   
   final long HLP_Viewing_Statistics_with_Visual_Threads = 100;      
   final long HLP_how_to_specify_an_object_for_a_rule_parameter = 107;     
   final long HLP_How_to_specify_a_function_for_a_rule_parameter = 101;
   final long HLP_How_to_Use_the_Modified_Alarm_Box = 108;
 
   
   /**
    * 110 sits between HLP_How_to_Use_the_Modified_Alarm_Box (108) above and the error topics 111
    * and 112 declared further down.
    */
   final long HLP_Programming_Errors_Rule_failureReturn = 110;
  
 
    /**
     * The statistic names run 115 to 146 in steps of one, except that 141 is skipped here.
     * HLP_Find_Dialog_Box takes 141 a few lines below, so the sequence cannot be extended by
     * simple counting past 140.
     */
    final long HLP_Ready_queue_length = 115; 
    final long HLP_Waiters = 116; 
    final long HLP_Readers = 117;  
    final long HLP_Number_of_reads = 118;  
    final long HLP_Number_of_writes = 119;  
    final long HLP_Number_of_signals = 120;                                                              
    final long HLP_Number_of_broadcasts = 121; 
    final long HLP_Number_of_waits = 122;
    final long HLP_Number_of_locks = 123;           
    final long HLP_CPU_time = 124; 
    final long HLP_Percent_of_CPU = 125;  
    final long HLP_Percent_non_blocked_time = 126; 
    final long HLP_Ready_queue_length_average = 127;
    final long HLP_Wait_time_average = 128;
    final long HLP_Percent_lock_contention = 129;
    final long HLP_Lock_rate = 130;
    final long HLP_Number_of_contended_locks = 131;
    final long HLP_Number_of_trylock_failures = 132;
    final long HLP_Cumulative_locked_time = 133;   
    final long HLP_Cumulative_wait_time = 134;
    final long HLP_Number_of_blocking_pagefaults = 135;
    final long HLP_Number_of_blocking_syscalls = 136;              
    final long HLP_Cumulative_idle_time = 137;
    final long HLP_Cumulative_ready_time = 138;
    final long HLP_Overall_percent_contended_locks = 139;
    final long HLP_Overall_average_locked_time = 140;
    final long HLP_Overall_wait_locked_ratio = 142;
    final long HLP_Overall_blocking_pagefault_rate = 143;
    final long HLP_Overall_percent_idle_time = 144;
    final long HLP_Overall_percent_ready_time = 145;
    final long HLP_How_to_Use_Profiling = 146;


    /**
     * 151 slots between HLP_Fast_Forward_Use (150) and HLP_Finding_Lock_Activity (152), declared
     * near the top.
     */
    final long HLP_Overall_lock_rate = 151;
   
    /**
     * 141 is the value the statistics run skips between 140 and 142, and 147 the one after
     * HLP_How_to_Use_Profiling (146).
     */
    final long HLP_Find_Dialog_Box = 141;
    final long HLP_Atom_Instrumentation_Required_Dialog_Box_Rerun = 147;

     final long HLP_Expert_Options_Panel = 155;   
    final long HLP_Specify_an_output_file = 156;   
    final long HLP_Specify_an_output_file_Dialog_Box = 157;    

    /**
     * The data protection and programming errors variants of deletedObjectUse take adjacent
     * values, 159 and 160, and are kept as separate constants.
     */
    final long HLP_Data_Protection_Rule_deletedObjectUse = 159;
    final long HLP_Programming_Errors_Rule_deletedObjectUse = 160;
    
    final long HLP_Thread_Transitions_Window = 162;
    final long HLP_Event_Pop_Up = 164;    
    final long HLP_Object_Details_Menu = 165;
    
    final long HLP_Data_Layout_Window = 170;
    /**
     * 172 and 173 continue the NUMA-related numbers (166–171, 175–177, 180) from the block near
     * the top, interleaved with window topics at 170 and 174.
     */
    final long HLP_Number_of_page_accesses  = 172;
    final long HLP_Percent_remote_accesses = 173; 
    final long HLP_CPU_Utilization_Window = 174; 
    final long HLP_Event_Rule_threadKill = 179; 
    final long HLP_Number_of_migrations = 181; 
    final long HLP_Cumulative_wait_time_for_blocking_syscalls = 182; 
    final long HLP_Symbol_Browser_Dialog_Box = 185; 
    
    /**
     * 1500 through 1531 form an unbroken run of error and warning topics; warnings such as 1523
     * and 1527–1530 are mixed in with the errors rather than kept in a range of their own.
     */
    final long HLP_Error_UnknownWD = 1500;
    final long HLP_Error_UnableToRun = 1501;
    final long HLP_Error_FileNotFound = 1502;
    final long HLP_Error_NeedLog = 1503;
    final long HLP_Error_NoProgram = 1504;
    final long HLP_Error_IO = 1505;
    final long HLP_Error_TraceCantOpen = 1506;
    final long HLP_Error_ImageNotFound = 1507;
    final long HLP_Error_SecurityWD = 1508;
    final long HLP_Error_SecurityFileAccess = 1509;
    final long HLP_Error_ProcConnectionBroke = 1510;
    final long HLP_Error_NoSymbols = 1511;
    final long HLP_Error_DebuggerFailed = 1512;
    final long HLP_Error_InstrumentedProgramUnknown = 1513;
    final long HLP_Error_InstrumentationPipeError = 1514;
    final long HLP_Error_FailureInRun = 1515;
    final long HLP_Error_UnexpectedError = 1516;
    final long HLP_Error_LogFileException = 1517;
    final long HLP_Error_NoReadException = 1518;
    final long HLP_Error_NoSuchObjectException = 1519;
    final long HLP_Error_NoSuchPidException = 1520;
    final long HLP_Error_NoWriteException = 1521;
    final long HLP_Error_OutOfScopeException = 1522;
    final long HLP_Warning_Memory_exhausted_analyzing_program = 1523;    
    final long HLP_Error_CannotTurnOnNow = 1524;
    final long HLP_Error_error_in_rules_file = 1525;
    final long HLP_Error_Cannot_save_configuration = 1526;
    final long HLP_Warning_NoFilenameInStack = 1527;
    final long HLP_Warning_FilenameInStackNotFound = 1528;
    final long HLP_Warning_CouldntOpenFilename = 1529;
    final long HLP_Warning_Debugger_image_has_set_user_ID = 1530;
    final long HLP_Error_Unable_to_read_rule_file = 1531;


    /**
     * Not every error or warning topic is in the 1500 block; these two take 111 and 112. The
     * entries below take 148, 149, 153, 161, 184, 186, 187 and 228, so a value alone does not show
     * whether a topic is an error message.
     */
    final long HLP_Error_InvalidEditor = 111;
    final long HLP_Error_InvalidTerminal = 112;
    
    final long HLP_Error_EditorError = 148;
    final long HLP_Warning_AddressHasNoSource = 149;
    
    final long HLP_Error_IncompleteFastForward = 153; 
    /**
     * 228 is the largest value under 1500, above the analysis entries at 225 and 226.
     */
    final long HLP_Warning_No_Pthreads_Events = 228;     
    final long HLP_Error_Unknown_directory = 161; 
    final long HLP_Message_RequestedPageNotVisible = 184; 
    final long HLP_Warning_PageAtAddressCannotBeDisplayed = 186;  
    /**
     * 187 is the highest value in the 141–187 run and comes after HLP_Symbol_Browser_Dialog_Box
     * (185) and HLP_Warning_PageAtAddressCannotBeDisplayed (186).
     */
    final long HLP_Error_Message_ProfilesNotAvailableForIndividualObjects = 187;
    
}
